package net.minecraft;

import com.google.gson.JsonElement;
import java.util.Map;
import standin.StandInData;

/** Stand-in for Minecraft's Registries: the item registry, filled from the stand-in data file. */
public class class_7923 {
    public static final class_7922<class_1792> field_41178 =
            new class_7922<>(class_2960.method_60655("minecraft", "air"), class_1802.field_8162);

    static {
        for (Map.Entry<String, JsonElement> item : StandInData.section("items").getAsJsonObject().entrySet()) {
            String[] id = item.getKey().split(":", 2);
            field_41178.register(class_2960.method_60655(id[0], id[1]), new class_1792(item.getValue().getAsString()));
        }
    }
}
