package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in game data: reads standin-data.json (species, moves, abilities, natures and items),
 * which plays the data that Minecraft and Cobblemon would load from their own jars.
 */
public final class StandInData {
    private static JsonObject data;

    private StandInData() {}

    public static synchronized JsonElement section(String name) {
        if (data == null) {
            try (var reader = new InputStreamReader(
                    StandInData.class.getResourceAsStream("/standin-data.json"), StandardCharsets.UTF_8)) {
                data = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (Exception e) {
                throw new IllegalStateException("standin-data.json could not be read", e);
            }
        }
        return data.get(name);
    }
}
