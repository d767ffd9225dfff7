package net.minecraft;

/** Stand-in for Minecraft's ItemStack: one item, empty when it is air. */
public class class_1799 {
    private final class_1792 item;

    public class_1799(class_1792 item) {
        this.item = item;
    }

    /**
     * Only air is empty here; Minecraft also checks the count.
     */
    public boolean method_7960() {
        return item == class_1802.field_8162;
    }

    public class_1792 method_7909() {
        return item;
    }

    public class_2561 method_7964() {
        return class_2561.method_43470(item.name);
    }

    @Override
    public String toString() {
        return method_7960() ? "none" : class_7923.field_41178.method_10221(item).toString();
    }
}
