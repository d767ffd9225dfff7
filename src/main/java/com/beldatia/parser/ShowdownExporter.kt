/*
 * Renders Cobblemon Pokemon as plain-text entries in the Showdown team layout. exportPokemon fixes
 * the order: a species line, optional attribute lines, then EV, nature and IV lines, and one line
 * per move. Section builders append to one shared StringBuilder. The naming helpers turn
 * translation keys, registry paths and ids into readable labels, and fall back to title-cased ids
 * when no usable text exists.
 */
package com.beldatia.parser

import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.pokemon.Gender
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.class_2477
import net.minecraft.class_7923

object ShowdownExporter {

    /**
     * Entries are joined with a blank line, because each entry ends without a newline; an empty
     * team yields an empty string.
     */
    fun exportTeam(team: List<Pokemon>): String =
        team.joinToString("\n\n") { exportPokemon(it) }

    fun exportPokemon(p: Pokemon): String {
        val sb = StringBuilder()

        sb.append(buildSpeciesLine(p)).append('\n')

        val abilityTemplate = p.ability.template
        sb.append("Ability: ${prettyAbility(abilityTemplate.name, abilityTemplate.displayName)}").append('\n')
        // Level 100 and friendship 255 are treated as defaults, so they produce no line.
        if (p.level != 100) sb.append("Level: ${p.level}").append('\n')
        if (p.shiny) sb.append("Shiny: Yes").append('\n')
        teraDisplay(p)?.let { sb.append("Tera Type: $it").append('\n') }
        if (p.friendship != 255) sb.append("Happiness: ${p.friendship}").append('\n')

        appendEvLine(sb, p)

        val natureKey = p.nature.displayName
        sb.append("${prettyNature(natureKey)} Nature").append('\n')

        appendIvLine(sb, p)

        for (m in p.moveSet.moves) {
            sb.append("- ${prettyMove(m.name, m.displayName.string)}").append('\n')
        }

        // trimEnd removes the newline left after the final line.
        return sb.toString().trimEnd()
    }

    // ------------------------------------------------------------------
    // Sections
    // ------------------------------------------------------------------

    private fun buildSpeciesLine(p: Pokemon): String {
        val line = StringBuilder()
        // A nickname counts only when it is non-blank and differs from the species name; otherwise
        // the species label is printed alone.
        val nick = p.nickname?.string?.takeIf { it.isNotBlank() && it != p.species.name }
        val speciesLabel = formatSpeciesWithForm(p)
        if (nick != null) line.append("$nick ($speciesLabel)") else line.append(speciesLabel)

        when (p.gender) {
            Gender.MALE -> line.append(" (M)")
            Gender.FEMALE -> line.append(" (F)")
            else -> {}
        }
        // The item suffix is added only when method_7960 on the held stack returns false.
        if (!p.heldItem().method_7960()) {
            val stack = p.heldItem()
            // Registry path of the held item, used when the display name is blank
            val itemId = class_7923.field_41178
                .method_10221(stack.method_7909())
                .method_12832()
            line.append(" @ ${prettyItem(itemId, stack.method_7964().string)}")
        }
        return line.toString()
    }

    /** `Tornadus-Therian` style. Standard forms omit the suffix. */
    private fun formatSpeciesWithForm(p: Pokemon): String {
        val base = p.species.name
        val form = p.form
        // A non-standard form named "Therian" on "Tornadus" gives "Tornadus-Therian". A blank form
        // name, or "Normal" in any case, gives the base name. Spaces become hyphens.
        if (form == p.species.standardForm) return base
        val fname = form.name.trim()
        if (fname.isEmpty() || fname.equals("Normal", ignoreCase = true)) return base
        val safe = fname.replace(" ", "-")
        return "$base-$safe"
    }

    private fun appendEvLine(sb: StringBuilder, p: Pokemon) {
        val order = listOf(
            "HP" to Stats.HP,
            "Atk" to Stats.ATTACK,
            "Def" to Stats.DEFENCE,
            "SpA" to Stats.SPECIAL_ATTACK,
            "SpD" to Stats.SPECIAL_DEFENCE,
            "Spe" to Stats.SPEED,
        )
        // Only EVs above zero are listed, in HP-to-Spe order; 252 Atk and 4 Spe give "EVs: 252 Atk
        // / 4 Spe", and all-zero EVs give no line.
        val parts = order.map { (label, s) -> label to p.evs.getOrDefault(s) }
            .filter { (_, v) -> v > 0 }
        if (parts.isEmpty()) return
        sb.append("EVs: ")
            .append(parts.joinToString(" / ") { (label, v) -> "$v $label" })
            .append('\n')
    }

    private fun appendIvLine(sb: StringBuilder, p: Pokemon) {
        val order = listOf(
            "HP" to Stats.HP,
            "Atk" to Stats.ATTACK,
            "Def" to Stats.DEFENCE,
            "SpA" to Stats.SPECIAL_ATTACK,
            "SpD" to Stats.SPECIAL_DEFENCE,
            "Spe" to Stats.SPEED,
        )
        val parts = order.map { (label, s) -> label to p.ivs.getOrDefault(s) }
            .filter { (_, v) -> v != 31 }
        if (parts.isEmpty()) return
        sb.append("IVs: ")
            .append(parts.joinToString(" / ") { (label, v) -> "$v $label" })
            .append('\n')
    }

    private fun teraDisplay(p: Pokemon): String? {
        val s = p.teraType.displayName.string.trim()
        // A blank display name yields null, which suppresses the Tera Type line.
        return s.ifEmpty { null }
    }

    // ------------------------------------------------------------------
    // Naming helpers — use MC's translation system where available, fall
    // back to title-cased ID otherwise.
    // ------------------------------------------------------------------

    private fun prettyAbility(showdownId: String, translationKey: String): String {
        return translate(translationKey) ?: titleCase(showdownId)
    }

    private fun prettyMove(showdownId: String, displayed: String): String {
        val trimmed = displayed.trim()
        // A display string equal to "cobblemon.move.<id>" is treated as untranslated, so the id is
        // title-cased instead.
        val looksLikeRawKey = trimmed == "cobblemon.move.$showdownId"
        if (trimmed.isNotEmpty() && !looksLikeRawKey) return trimmed
        return titleCase(showdownId)
    }

    private fun prettyItem(path: String, displayed: String): String {
        val trimmed = displayed.trim()
        if (trimmed.isEmpty()) return titleCase(path)
        return trimmed
    }

    private fun prettyNature(translationKey: String): String {
        // With no translation, the last dot-separated segment is title-cased, so "a.b.jolly"
        // becomes "Jolly".
        return translate(translationKey) ?: titleCase(translationKey.substringAfterLast('.'))
    }

    private fun translate(key: String): String? {
        val lang = class_2477.method_10517()
        // Null tells callers to fall back; it is returned when no entry exists, or when the result
        // is empty or equals the key.
        if (!lang.method_4678(key)) return null
        val out = lang.method_48307(key)
        return if (out.isNotEmpty() && out != key) out else null
    }

    /**
     * Splits on '_', '-' and ' ', drops empty pieces and capitalizes only each first character, so
     * "swords_dance" becomes "Swords Dance".
     */
    private fun titleCase(s: String): String = s
        .split('_', '-', ' ')
        .filter { it.isNotEmpty() }
        .joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }
}
