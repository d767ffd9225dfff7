/*
 * Turns a free-form species string into a SpeciesInfo holding a base name, a set of aspect tags
 * and a map of named properties. resolve lowercases and trims the input. A plain name has its
 * spaces, apostrophes and dots stripped, while a hyphenated name goes to resolveFormName, which
 * tries the species-specific, regional and generic form handlers in that order before falling back
 * to a joined name. The resulting base name then passes through the gender-suffix check and the
 * special-name table, and both may rewrite baseSpecies in place. No state is kept between calls
 * beyond the constant lookup tables.
 */
package com.beldatia.parser

import org.slf4j.LoggerFactory

object SpeciesResolver {
    private val logger = LoggerFactory.getLogger("BeldaTia")

    /**
     * baseSpecies is a var because resolve and resolveGenderForms overwrite it after construction,
     * while handlers fill aspects and properties inside apply blocks; each instance gets its own
     * fresh collections from the defaults.
     */
    data class SpeciesInfo(
        var baseSpecies: String,
        val aspects: MutableSet<String> = mutableSetOf(),
        val properties: MutableMap<String, String> = mutableMapOf(),
    )

    fun resolve(name: String?): SpeciesInfo {
        // Null and empty input yield an empty base with no aspects or properties and skip the
        // later steps; whitespace-only input passes this check and ends up as an empty base after
        // trimming.
        if (name.isNullOrEmpty()) return SpeciesInfo("")
        val normalized = name.lowercase().trim()
        // Any hyphen routes to form parsing, so "ho-oh" splits into base "ho" and form "oh",
        // matches no handler, and is rejoined by the fallback as "hooh".
        val result = if (normalized.contains("-")) {
            resolveFormName(normalized)
        } else {
            SpeciesInfo(normalized.replace(" ", "").replace("'", "").replace(".", ""))
        }

        // Gender handling runs before the special-name lookup: "meowstic-f" first falls back to
        // "meowsticf", then becomes base "meowstic" with gender "female".
        resolveGenderForms(result)
        result.baseSpecies = normalizeSpecialNames(result.baseSpecies)
        return result
    }

    private fun resolveFormName(normalized: String): SpeciesInfo {
        // limit = 2 keeps later hyphens inside the form, so "urshifu-rapid-strike" gives form
        // "rapid-strike" and "tauros-paldea-aqua" gives "paldea-aqua"; only the base is stripped
        // of spaces, apostrophes and dots, so the form keeps them.
        val parts = normalized.split("-", limit = 2)
        val base = parts[0].replace(" ", "").replace("'", "").replace(".", "")
        val form = if (parts.size > 1) parts[1] else ""

        // The chain stops at the first non-null result. Most specific handlers return a result for
        // any form, so for those bases the regional and generic handlers are never tried. tauros
        // returns null unless its form starts with "paldea", which lets "tauros-galar" reach the
        // regional handler. The last fallback joins base and form with hyphens and spaces removed.
        return resolveSpecificSpecies(base, form)
            ?: resolveRegionalForm(base, form)
            ?: resolveGenericForm(base, form)
            ?: SpeciesInfo((base + form).replace("-", "").replace(" ", ""))
    }

    /**
     * Spelling variants collapse to one tag, e.g. both "galar" and "galarian" add "galarian", and
     * the base stays as given.
     */
    private fun resolveRegionalForm(base: String, form: String): SpeciesInfo? = when (form) {
        "eclipse" -> SpeciesInfo(base).apply { aspects.add("eclipse") }
        "galarian", "galar" -> SpeciesInfo(base).apply { aspects.add("galarian") }
        "alolan", "alola" -> SpeciesInfo(base).apply { aspects.add("alolan") }
        "paldea", "paldean" -> SpeciesInfo(base).apply { aspects.add("paldean") }
        "hisui", "hisuian" -> SpeciesInfo(base).apply { aspects.add("hisuian") }
        else -> null
    }

    private fun resolveSpecificSpecies(base: String, form: String): SpeciesInfo? = when (base) {
        "lycanroc" -> resolveLycanroc(form)
        "gastrodon" -> resolveSeaForm("gastrodon", form)
        "basculin" -> resolveBasculin(form)
        "ogerpon" -> resolveOgerpon(form)
        "sinistcha", "poltchageist" -> SpeciesInfo(base).apply {
            // Any other form is dropped, leaving only the base name.
            if (form in listOf("artisan", "masterpiece")) aspects.add(form)
        }
        "arceus" -> SpeciesInfo("arceus")
        "deoxys" -> resolveDeoxys(form)
        "dudunsparce" -> resolveDudunsparce(form)
        "kyurem" -> resolveKyurem(form)
        "tauros" -> if (form.startsWith("paldea")) resolvePaldeanTauros(form) else null
        "palafin" -> resolvePalafin(form)
        "flabebe", "floette", "florges" -> resolveFlowerForm(base, form)
        "urshifu" -> resolveUrshifu(form)
        "wormadam" -> resolveWormadam(form)
        "hoopa" -> resolveHoopa(form)
        "rotom" -> resolveRotom(form)
        "zygarde" -> resolveZygarde(form)
        "squawkabilly" -> resolveSquawkabilly(form)
        "maushold" -> resolveMaushold(form)
        "silvally" -> SpeciesInfo("silvally")
        "calyrex" -> resolveCalyrex(form)
        "necrozma" -> resolveNecrozma(form)
        "tatsugiri" -> resolveTatsugiri(form)
        "oricorio" -> resolveOricorio(form)
        "vivillon" -> resolveVivillon(form)
        "terapagos" -> resolveTerapagos(form)
        "shellos" -> resolveSeaForm("shellos", form)
        else -> null
    }

    /**
     * Forms such as incarnate, the mega variants, primal, altered and crowned return the bare
     * base, so their form text is discarded.
     */
    private fun resolveGenericForm(base: String, form: String): SpeciesInfo? = when (form) {
        "incarnate" -> SpeciesInfo(base)
        "therian" -> SpeciesInfo(base).apply { aspects.add("therian") }
        "mega-x", "mega-y", "mega", "megax", "megay" -> SpeciesInfo(base)
        "origin" -> {
            // Only these three bases record origin as the orb_forme property; any other base gets
            // an "origin" aspect instead.
            if (base in listOf("dialga", "palkia", "giratina")) {
                SpeciesInfo(base).apply { properties["orb_forme"] = "origin" }
            } else {
                SpeciesInfo(base).apply { aspects.add("origin") }
            }
        }
        "primal" -> SpeciesInfo(base)
        "altered" -> SpeciesInfo(base)
        "sky" -> SpeciesInfo(base).apply { aspects.add("sky") }
        "crowned" -> SpeciesInfo(base)
        else -> null
    }

    private fun resolveOgerpon(form: String): SpeciesInfo = SpeciesInfo("ogerpon").apply {
        when (form) {
            "wellspring" -> aspects.add("wellspring")
            "hearthflame" -> aspects.add("hearthflame")
            "cornerstone" -> aspects.add("cornerstone")
            "teal" -> aspects.add("teal")
        }
    }

    private fun resolveKyurem(form: String): SpeciesInfo = SpeciesInfo("kyurem").apply {
        // Any other form, including an empty one, leaves no absofusion property.
        if (form == "black") properties["absofusion"] = "black"
        else if (form == "white") properties["absofusion"] = "white"
    }

    private fun resolveRotom(form: String): SpeciesInfo = SpeciesInfo("rotom").apply {
        // Any non-empty form other than "normal" is stored verbatim, so "rotom-wash" sets
        // appliance to "wash".
        if (form.isNotEmpty() && form != "normal") properties["appliance"] = form
    }

    private fun resolveWormadam(form: String): SpeciesInfo = SpeciesInfo("wormadam").apply {
        // "plant" and an empty form leave no aspect; any other text becomes an aspect unchecked.
        if (form.isNotEmpty() && form != "plant") aspects.add(form)
    }

    private fun resolveDeoxys(form: String): SpeciesInfo = SpeciesInfo("deoxys").apply {
        when (form) {
            "attack" -> properties["meteorite_forme"] = "attack"
            "speed" -> properties["meteorite_forme"] = "speed"
            "defense" -> properties["meteorite_forme"] = "defense"
        }
    }

    private fun resolveLycanroc(form: String): SpeciesInfo = SpeciesInfo("lycanroc").apply {
        // Same pattern with "midday" as the unmarked form: "lycanroc-dusk" adds aspect "dusk".
        if (form.isNotEmpty() && form != "midday") aspects.add(form)
    }

    private fun resolveBasculin(form: String): SpeciesInfo {
        val info = SpeciesInfo("basculin")
        // Substring checks run in order, so a form containing both "blue" and "red" yields only
        // "blue-striped".
        when {
            form.contains("blue") -> info.aspects.add("blue-striped")
            form.contains("red") -> info.aspects.add("red-striped")
            form.contains("white") -> info.aspects.add("white-striped")
        }
        return info
    }

    private fun resolveUrshifu(form: String): SpeciesInfo {
        val info = SpeciesInfo("urshifu")
        // Both the hyphenated and joined spellings store the hyphenated tag; other forms add
        // nothing.
        if (form in listOf("rapid-strike", "rapidstrike")) info.aspects.add("rapid-strike")
        return info
    }

    private fun resolveCalyrex(form: String): SpeciesInfo {
        val info = SpeciesInfo("calyrex")
        when (form) {
            "ice", "ice-rider" -> info.aspects.add("ice-rider")
            "shadow", "shadow-rider" -> info.aspects.add("shadow-rider")
        }
        return info
    }

    private fun resolveNecrozma(form: String): SpeciesInfo {
        val info = SpeciesInfo("necrozma")
        when (form) {
            "dusk", "dusk-mane", "duskmane" -> info.properties["dusk-fusion"] = "true"
            "dawn", "dawn-wings", "dawnwings" -> info.properties["dawn-fusion"] = "true"
            "ultra" -> info.aspects.add("ultra")
        }
        return info
    }

    private fun resolveZygarde(form: String): SpeciesInfo {
        val info = SpeciesInfo("zygarde")
        // The percent sign survives to here because the form is never stripped, so "zygarde-10%"
        // matches and stores "10".
        when (form) {
            "10", "10%" -> info.aspects.add("10")
            "complete" -> info.aspects.add("complete")
        }
        return info
    }

    private fun resolveHoopa(form: String): SpeciesInfo {
        val info = SpeciesInfo("hoopa")
        if (form == "unbound") info.aspects.add("unbound")
        return info
    }

    private fun resolveTerapagos(form: String): SpeciesInfo {
        val info = SpeciesInfo("terapagos")
        if (form.isNotEmpty() && form != "normal") info.aspects.add(form)
        return info
    }

    private fun resolveOricorio(form: String): SpeciesInfo {
        val info = SpeciesInfo("oricorio")
        // Straight and curly apostrophes are both removed, so "pa'u" and "pa’u" both reach "pau".
        val cleanForm = form.replace("'", "").replace("’", "")
        when (cleanForm) {
            "pompom", "pom-pom" -> info.aspects.add("pompom")
            "pau", "pa-u", "pa u" -> info.aspects.add("pau")
            "sensu" -> info.aspects.add("sensu")
        }
        return info
    }

    private fun resolveTatsugiri(form: String): SpeciesInfo {
        val info = SpeciesInfo("tatsugiri")
        when (form) {
            "stretchy" -> info.aspects.add("stretchy")
            "droopy" -> info.aspects.add("droopy")
        }
        return info
    }

    private fun resolveMaushold(form: String): SpeciesInfo {
        val info = SpeciesInfo("maushold")
        when (form) {
            "family-of-three", "three" -> info.aspects.add("three")
            "family-of-four", "four" -> info.aspects.add("four")
        }
        return info
    }

    private fun resolveSquawkabilly(form: String): SpeciesInfo = SpeciesInfo("squawkabilly").apply {
        // "green" is treated as the unmarked plumage; any other non-empty form is stored as an
        // aspect.
        if (form.isNotEmpty() && form != "green") aspects.add(form)
    }

    private fun resolveDudunsparce(form: String): SpeciesInfo {
        val info = SpeciesInfo("dudunsparce")
        if (form in listOf("three-segment", "threesegment")) info.aspects.add("three-segment")
        return info
    }

    private fun resolvePalafin(form: String): SpeciesInfo {
        val info = SpeciesInfo("palafin")
        if (form == "hero") info.aspects.add("hero")
        return info
    }

    private val VIVILLON_WINGS = setOf(
        "icy-snow", "polar", "tundra", "continental", "garden", "elegant",
        "meadow", "modern", "marine", "archipelago", "high-plains", "sandstorm",
        "river", "monsoon", "savanna", "sun", "ocean", "jungle", "fancy",
        "poke-ball", "inferno", "void", "forsaken",
    )

    private fun resolveVivillon(form: String): SpeciesInfo {
        val info = SpeciesInfo("vivillon")
        // The joined spelling is rewritten to match the set entry; "meadow" is in the set but
        // excluded, so it leaves no vivillon_wings property, just like an unknown pattern.
        val normalized = form.replace("pokeball", "poke-ball")
        if (normalized in VIVILLON_WINGS && normalized != "meadow") {
            info.properties["vivillon_wings"] = normalized
        }
        return info
    }

    private fun resolveSeaForm(species: String, form: String): SpeciesInfo = SpeciesInfo(species).apply {
        // Forms other than these spellings add nothing, so "shellos" with an unknown form keeps
        // only its base.
        when (form) {
            "eastsea", "east-sea", "east" -> aspects.add("east-sea")
            "west-sea", "west", "westsea" -> aspects.add("west-sea")
        }
    }

    private fun resolvePaldeanTauros(form: String): SpeciesInfo = SpeciesInfo("tauros").apply {
        aspects.add("paldean")
        // First match wins: fire or blaze gives "blaze", water or aqua gives "aqua", and
        // everything else, including a bare "paldea", defaults to "combat".
        when {
            form.contains("fire") || form.contains("blaze") -> properties["bull_breed"] = "blaze"
            form.contains("water") || form.contains("aqua") -> properties["bull_breed"] = "aqua"
            form.contains("combat") -> properties["bull_breed"] = "combat"
            else -> properties["bull_breed"] = "combat"
        }
    }

    private fun resolveFlowerForm(base: String, form: String): SpeciesInfo = SpeciesInfo(base).apply {
        // Only these five colours become aspects; any other form leaves just the base.
        if (form in listOf("red", "orange", "yellow", "blue", "white")) aspects.add(form)
    }

    /**
     * Only bases listed here can lose a trailing gender letter in resolveGenderForms.
     */
    private val GENDER_DIMORPHIC = setOf(
        "oinkologne", "basculegion", "meowstic",
        "indeedee", "unfezant", "frillish", "jellicent", "pyroar",
    )

    // A trailing "f" or "m" on a gender-dimorphic species selects its gender
    private fun resolveGenderForms(info: SpeciesInfo) {
        val baseLower = info.baseSpecies.lowercase()
        if (!baseLower.endsWith("f") && !baseLower.endsWith("m")) return

        // One character is dropped and checked against the set, so "meowsticm" becomes "meowstic"
        // with gender "male", while "nidoranf" is kept because "nidoran" is not listed.
        val possibleBase = baseLower.dropLast(1)
        if (GENDER_DIMORPHIC.contains(possibleBase)) {
            info.baseSpecies = possibleBase
            info.properties["gender"] = if (baseLower.endsWith("f")) "female" else "male"
        }
    }

    /**
     * Values are the names resolve returns; keys cover hyphenated, symbol and punctuated
     * spellings.
     */
    private val SPECIAL_NAMES = mapOf(
        "nidoranf" to "nidoranf",
        "nidoran♀" to "nidoranf",
        "nidoran-f" to "nidoranf",
        "nidoranm" to "nidoranm",
        "nidoran♂" to "nidoranm",
        "nidoran-m" to "nidoranm",
        "mr.mime" to "mrmime",
        "mr mime" to "mrmime",
        "mr.rime" to "mrrime",
        "mr rime" to "mrrime",
        "mimejr" to "mimejr",
        "mime jr" to "mimejr",
        "mime jr." to "mimejr",
        "type:null" to "typenull",
        "type: null" to "typenull",
        "farfetch'd" to "farfetchd",
        "farfetchd" to "farfetchd",
        "sirfetch'd" to "sirfetchd",
        "sirfetchd" to "sirfetchd",
        "flabébé" to "flabebe",
        "flabebe" to "flabebe",
        "porygonz" to "porygonz",
        "porygon-z" to "porygonz",
        "hooh" to "hooh",
        "ho-oh" to "hooh",
        "jangmoo" to "jangmoo",
        "jangmo-o" to "jangmoo",
        "hakamoo" to "hakamoo",
        "hakamo-o" to "hakamoo",
        "kommoo" to "kommoo",
        "kommo-o" to "kommoo",
    )

    /**
     * The lowercased key must match exactly; unknown names pass through unchanged, and "flabébé"
     * without a hyphen comes out as "flabebe".
     */
    private fun normalizeSpecialNames(species: String): String = SPECIAL_NAMES[species.lowercase()] ?: species
}
