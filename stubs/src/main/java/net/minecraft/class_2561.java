package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Stand-in for Minecraft's chat text (Text): literal text with a style and siblings. */
public interface class_2561 {
    String getString();

    static class_5250 method_43470(String literal) {
        return new class_5250(literal);
    }

    /** Stand-in for Text.Serialization: reads chat component JSON. */
    final class class_2562 {
        private class_2562() {}

        public static class_5250 method_10877(String json, class_7225.class_7874 registries) {
            return read(JsonParser.parseString(json));
        }

        private static class_5250 read(JsonElement json) {
            if (json.isJsonPrimitive()) return method_43470(json.getAsString());
            // A JSON array throws here; Minecraft reads its first element and appends the rest as
            // siblings.
            JsonObject object = json.getAsJsonObject();
            class_5250 text = method_43470(object.has("text") ? object.get("text").getAsString() : "");
            // Keys such as translate, italic and hoverEvent, and other click actions, are ignored
            // here, though Minecraft reads them.
            class_2583 style = class_2583.field_24360;
            if (object.has("color")) style = style.withColorName(object.get("color").getAsString());
            if (object.has("bold")) style = style.method_10982(object.get("bold").getAsBoolean());
            if (object.has("underlined")) style = style.method_30938(object.get("underlined").getAsBoolean());
            JsonObject click = object.getAsJsonObject("clickEvent");
            if (click != null && click.get("action").getAsString().equals("open_url")) {
                style = style.method_10958(new class_2558(class_2558.class_2559.field_11749, click.get("value").getAsString()));
            }
            text.method_10862(style);
            if (object.has("extra")) {
                for (JsonElement extra : object.getAsJsonArray("extra")) text.method_10852(read(extra));
            }
            return text;
        }
    }
}
