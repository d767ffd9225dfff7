package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Minecraft's DefaultedRegistry: an unknown id gives the default entry. */
public class class_7922<T> {
    private final Map<class_2960, T> byId = new HashMap<>();
    private final Map<T, class_2960> ids = new HashMap<>();
    private final class_2960 defaultId;

    public class_7922(class_2960 defaultId, T defaultEntry) {
        this.defaultId = defaultId;
        register(defaultId, defaultEntry);
    }

    /**
     * A repeated id overwrites here; Minecraft's registry throws on a duplicate key.
     */
    public void register(class_2960 id, T entry) {
        byId.put(id, entry);
        ids.put(entry, id);
    }

    public T method_10223(class_2960 id) {
        return byId.getOrDefault(id, byId.get(defaultId));
    }

    public class_2960 method_10221(T entry) {
        return ids.getOrDefault(entry, defaultId);
    }
}
