/*
 * Converts MiniMessage markup into a game text component by going through Adventure's JSON form,
 * reusing one parser and one serializer for every call.
 */
package com.beldatia.replays.upload

import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer
import net.minecraft.class_2561
import net.minecraft.class_5455

/**
 * Converts MiniMessage strings to Minecraft text components.
 */
class MiniMessageSerializer {

    private val miniMessage = MiniMessage.miniMessage()
    private val gsonSerializer = GsonComponentSerializer.gson()

    fun deserialize(input: String): class_2561 {
        val component = miniMessage.deserialize(input)
        val json = gsonSerializer.serialize(component)
        // If reading the JSON back yields null, a component is built from the raw, unparsed input
        // string instead.
        return class_2561.class_2562.method_10877(json, class_5455.field_40585)
            ?: class_2561.method_43470(input)
    }
}
