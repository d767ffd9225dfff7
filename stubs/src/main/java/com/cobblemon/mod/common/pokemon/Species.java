package com.cobblemon.mod.common.pokemon;

import java.util.List;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

/** Stand-in for Cobblemon's Species: name, type, first ability and forms. */
public class Species {
    private final String name;
    private final String type;
    private final String ability;
    private final List<FormData> forms;
    private final FormData standardForm = new FormData("Normal", List.of());

    public Species(String name, String type, String ability, List<FormData> forms) {
        this.name = name;
        this.type = type;
        this.ability = ability;
        this.forms = forms;
    }

    public String getName() {
        return name;
    }

    public String getAbility() {
        return ability;
    }

    public List<FormData> getForms() {
        return forms;
    }

    public FormData getStandardForm() {
        return standardForm;
    }

    public TeraType getTeraType() {
        return new TeraType(type);
    }

    /** A form and the aspects that select it. */
    public record FormData(String name, List<String> aspects) {}

    /** A type by name; its display name is capitalised, as "fire" shows "Fire". */
    public record TeraType(String type) {
        public class_5250 getDisplayName() {
            return class_2561.method_43470(type.isEmpty() ? type : type.substring(0, 1).toUpperCase() + type.substring(1));
        }
    }
}
