package com.telsavio.pocptt

import android.os.Build
import android.util.Log
import java.io.File

/**
 * A hardware profile: everything app-side that is specific to one RF board — the text
 * node each signal lives on, and the vendor details that go with it.
 *
 * This is deliberately the only place those details exist.
 */
data class RfProfile(
    val id: String,

    /** Human-readable name of the board. */
    val label: String,

    /** Transmit line, a sysfs text node. */
    val ptt: String,

    /** Carrier state, a sysfs text node. */
    val cos: String,

    /** Value of the carrier node that means "carrier present". */
    val cosActive: String = "1",

    /** Amp enable lines. */
    val ampA: String? = null,
    val ampB: String? = null,

    /** Serial device of the radio. */
    val tty: String? = null,

    /** Vendor package on this board. */
    val vendorPkg: String? = null,

    /** Vendor channel-next / channel-prev keys. */
    val vendorChanNext: String? = null,
    val vendorChanPrev: String? = null,

    /** Build fingerprint prefix this profile was verified against. null = unverified. */
    val verifiedOn: String? = null,

    /** False when we fell back to a capability match instead of a device match. */
    val confirmed: Boolean = true,
) {
    /** True if the carrier node is readable and the transmit node is writable. */
    fun nodesPresent(): Boolean = runCatching { File(cos).canRead() && File(ptt).canWrite() }.getOrDefault(false)

    /**
     * Unverified profiles (verifiedOn null) never report drift. This is a prefix match, so any
     * build whose fingerprint starts with verifiedOn counts as verified.
     */
    fun fingerprintDrifted(): Boolean = verifiedOn != null && !Build.FINGERPRINT.startsWith(verifiedOn)

    companion object {
        /** The radio this POC was brought up on. */
        val BUILT_IN = listOf(
            RfProfile(
                id = "sl8541e-ft11",
                label = "FLYSCALE FT11 (Unisoc SL8541E)",
                ptt = "/sys/class/gpio/gpio188/value",
                cos = "/sys/class/gpio/gpio189/value",
                ampA = "/sys/class/gpio/gpio183/value",
                ampB = "/sys/class/gpio/gpio233/value",
                tty = "/dev/ttyS1",
                vendorPkg = "com.flyscale.analogpoc",
                vendorChanNext = "fly.privkey.channel.next",
                vendorChanPrev = "fly.privkey.channel.prev",
                verifiedOn = "SPRD/sl8541e_1h10_32b_Natv/sl8541e_1h10_32b:10",
            ),
        )

        /** A human-readable identity of the running device, for support questions. */
        fun identity(): String =
            "${Build.MANUFACTURER} ${Build.MODEL} · device=${Build.DEVICE} hw=${Build.HARDWARE}"

        // Only ids with a branch here can match by identity; any other profile in BUILT_IN can
        // only be found by the node check in resolve(). Any one of the four checks is enough.
        private fun matchesIdentity(p: RfProfile): Boolean = when (p.id) {
            "sl8541e-ft11" -> Build.DEVICE.startsWith("sl8541e", ignoreCase = true) ||
                Build.HARDWARE.startsWith("sl8541e", ignoreCase = true) ||
                Build.MODEL.contains("FT11", ignoreCase = true) ||
                Build.MANUFACTURER.contains("flyscale", ignoreCase = true)
            else -> false
        }

        /**
         * Resolve against the running device.
         *
         * A device-identity match is returned as is; otherwise the first profile whose
         * nodes are present is returned marked unconfirmed.
         */
        fun resolve(): RfProfile? {
            // An identity match wins without checking nodes, so it is returned even if its nodes
            // are missing or unwritable.
            BUILT_IN.firstOrNull { matchesIdentity(it) }?.let { p ->
                if (p.fingerprintDrifted()) {
                    // Drift only warns; the profile is still used.
                    Log.w("RfProfile", "profile ${p.id} verified on ${p.verifiedOn}, this build is ${Build.FINGERPRINT}")
                }
                return p
            }
            // Identity did not match; fall back to a capability match, marked unconfirmed.
            BUILT_IN.firstOrNull { it.nodesPresent() }?.let { fallback ->
                Log.i("RfProfile", "no profile for ${identity()}; ${fallback.id} fits — unconfirmed")
                // copy leaves the BUILT_IN entry confirmed; only the returned instance is marked.
                return fallback.copy(confirmed = false)
            }
            // Reached when no identity matches and no profile's nodes are accessible; an exception
            // while checking counts as not present.
            return null
        }
    }
}
