package com.telsavio.pocptt

/**
 * The Thai carriers: their USSD codes for the SIM's own number and for the days left, by MNC
 * (MCC 520), and the reading of a Thai mobile number out of a carrier's reply.
 */
object SimCodes {
    /** [ussd] asks for the SIM's number; [expiry] for its balance and days left (null = none). */
    data class Carrier(val name: String, val ussd: String, val expiry: String?)

    private val AIS = Carrier("AIS", "*545#", "*121#")
    private val DTAC = Carrier("dtac", "*102*9#", "*101*9#")
    private val TRUE = Carrier("TrueMove H", "*933#", "#123#")

    /** MNC → carrier; one carrier runs several networks. */
    val byMnc: Map<String, Carrier> = mapOf(
        "01" to AIS, "03" to AIS, "23" to AIS,
        "05" to DTAC, "18" to DTAC,
        "04" to TRUE, "99" to TRUE)

    val all: List<Carrier> = listOf(AIS, DTAC, TRUE)

    fun forMnc(mnc: String): Carrier? = byMnc[mnc]

    fun forName(name: String): Carrier? = all.firstOrNull { it.name.equals(name, ignoreCase = true) }

    // 0 or 66 (+66), then 6, 8 or 9 and eight more digits, which may be grouped by spaces or dashes;
    // no digit right before or after it.
    private val NUMBER = Regex("""(?<!\d)(?:\+?66[ -]?|0)([689](?:[ -]?\d){8})(?![\d])""")

    /** The first Thai mobile number in [text], as 10 digits from 0 ("0812345678"); null if none. */
    fun parseNumber(text: String?): String? =
        text?.let { NUMBER.find(it) }?.let { m -> "0" + m.groupValues[1].filter { it.isDigit() } }
}
