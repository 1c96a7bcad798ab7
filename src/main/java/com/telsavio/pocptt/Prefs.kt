package com.telsavio.pocptt

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate
import com.telsavio.pocptt.audio.RogerBeep
import com.telsavio.pocptt.net.OffGateway

/** Tiny SharedPreferences wrapper. */
class Prefs(ctx: Context) {
    /**
     * Every key string below is a persisted name. Renaming a key silently drops the stored value
     * and falls back to its default.
     */
    private val sp = ctx.getSharedPreferences("pocptt", Context.MODE_PRIVATE)
    /**
     * Wipes every key, including dev_id, consent_ver and the roger-beep legacy flag. The next
     * deviceId read therefore generates a new id, and consent must be given again. Any exception
     * from the editor is swallowed.
     */
    fun clearAll() { runCatching { sp.edit().clear().apply() } }

    // Signalling server URL.
    var serverUrl: String
        get() = sp.getString("url", DEFAULT_URL)!!
        set(v) = sp.edit().putString("url", v).apply()

    // Central server URL.
    var centralUrl: String
        get() = sp.getString("central", DEFAULT_CENTRAL)!!
        set(v) = sp.edit().putString("central", v).apply()

    // Saved off-central gateways, as JSON.
    var offGatewaysJson: String
        get() = sp.getString("off_gws", "")!!
        set(v) = sp.edit().putString("off_gws", v).apply()

    /** Effective username: "<org>.<local>" when both an org code and a local
     *  name are set, else the bare local name. The setter strips a leading
     *  "<org>." prefix. */
    var username: String
        get() {
            val local = usernameLocal; val org = orgCode
            // An empty local name yields "" even when an org is set, so a bare org never becomes a
            // username.
            return if (org.isNotEmpty() && local.isNotEmpty()) "$org.$local" else local
        }
        set(v) {
            // orgCode is read at call time, so set the org before the username. With an empty org,
            // "ops.x" is stored whole as the local part. Setting org "ops" afterwards makes the
            // getter return "ops.ops.x".
            val org = orgCode
            var t = v.trim()
            if (org.isNotEmpty() && t.startsWith("$org.", ignoreCase = true)) {
                // The prefix match ignores case and the org is stored lower-case. With org "ops",
                // input " OPS.unit7 " trims to "OPS.unit7" and stores "unit7". The getter then
                // yields "ops.unit7".
                t = t.substring(org.length + 1)
            }
            usernameLocal = t
        }

    // The local part of the username, without the org prefix.
    var usernameLocal: String
        get() = sp.getString("user", "")!!
        set(v) = sp.edit().putString("user", v).apply()

    // Org code (stored trimmed and lower-case); prefixes the username.
    var orgCode: String
        get() = sp.getString("org_code", "")!!
        set(v) = sp.edit().putString("org_code", v.trim().lowercase()).apply()

    var password: String
        get() = sp.getString("pass", "")!!
        set(v) = sp.edit().putString("pass", v).apply()

    var lastRoom: String
        get() = sp.getString("room", "")!!
        set(v) = sp.edit().putString("room", v).apply()

    /** Id of the last channel joined. */
    var lastRoomId: Int
        get() = sp.getInt("room_id", 0)
        set(v) = sp.edit().putInt("room_id", v).apply()

    // Action mode: ACTION_NORMAL or ACTION_TRIP.
    var actionMode: Int
        get() = sp.getInt("action_mode", ACTION_NORMAL)
        set(v) = sp.edit().putInt("action_mode", v).apply()

    // PTT key behaviour: hold, toggle, or toggle with auto-stop on silence.
    var pttMode: Int
        get() = sp.getInt("ptt_mode", PTT_MODE_PTT)
        set(v) = sp.edit().putInt("ptt_mode", v).apply()

    // Device speaker self-mute.
    var audioMuted: Boolean
        get() = sp.getBoolean("audio_muted", false)
        set(v) = sp.edit().putBoolean("audio_muted", v).apply()

    // Stable per-install id, generated on first use.
    val deviceId: String
        get() {
            var d = sp.getString("dev_id", null)
            // The id is generated lazily and persisted on first read. apply() updates the
            // in-memory map at once, so later reads in this process see the same id before the
            // disk write finishes.
            if (d == null) { d = java.util.UUID.randomUUID().toString(); sp.edit().putString("dev_id", d).apply() }
            return d
        }

    // Ids for which the obsolete-device prompt was already shown.
    var obsoleteAsked: Set<String>
        get() = sp.getStringSet("obsolete_asked", emptySet()) ?: emptySet()
        set(v) = sp.edit().putStringSet("obsolete_asked", v).apply()

    // Key-probe mode toggle.
    var keyProbe: Boolean
        get() = sp.getBoolean("key_probe", false)
        set(v) = sp.edit().putBoolean("key_probe", v).apply()

    // PTT/channel/SOS keycode bindings (0 = unbound).
    var pttKey: Int    get() = sp.getInt("k_ptt", 0);  set(v) = sp.edit().putInt("k_ptt", v).apply()
    var chUpKey: Int   get() = sp.getInt("k_up", 0);   set(v) = sp.edit().putInt("k_up", v).apply()
    var chDownKey: Int get() = sp.getInt("k_down", 0); set(v) = sp.edit().putInt("k_down", v).apply()
    var sosKey: Int    get() = sp.getInt("k_sos", 0);  set(v) = sp.edit().putInt("k_sos", v).apply()
    /**
     * Values mix Int keycodes (0 = unbound) and String actions ("" = unassigned), hence Any.
     */
    fun bindingsMap(): Map<String, Any> = mapOf(
        "ptt" to pttKey, "up" to chUpKey, "down" to chDownKey, "sos" to sosKey,
        "knob" to knobAction,
        "ptt_down" to pttDownAction, "ptt_up" to pttUpAction)

    // Lever key actions ("" = unassigned).
    var pttDownAction: String
        get() = sp.getString("ptt_down", "")!!
        set(v) = sp.edit().putString("ptt_down", v).apply()
    var pttUpAction: String
        get() = sp.getString("ptt_up", "")!!
        set(v) = sp.edit().putString("ptt_up", v).apply()

    // Intent action of the knob's broadcast.
    var knobAction: String
        get() = sp.getString("knob_action", DEFAULT_KNOB)!!
        set(v) = sp.edit().putString("knob_action", v).apply()

    // Location sharing mode (default "off") and interval.
    var gpsMode: String
        get() = sp.getString("gps_mode", "off")!!
        set(v) = sp.edit().putString("gps_mode", v).apply()
    /**
     * Default 10 s. Writes are not clamped, so callers must reject 0 or negative intervals.
     */
    var gpsIntervalSec: Int
        get() = sp.getInt("gps_int", 10)
        set(v) = sp.edit().putInt("gps_int", v).apply()
    // Whether the position is shared publicly (default off).
    var posPublic: Boolean
        get() = sp.getBoolean("pos_public", false)
        set(v) = sp.edit().putBoolean("pos_public", v).apply()

    // GPS power save (default on).
    var gpsPowerSave: Boolean
        get() = sp.getBoolean("gps_power_save", true)
        set(v) = sp.edit().putBoolean("gps_power_save", v).apply()

    // Boot autostart diagnostics: elapsed time and result of the last boot start.
    var bootStartElapsed: Long
        get() = sp.getLong("boot_elapsed", 0L)
        set(v) { sp.edit().putLong("boot_elapsed", v).apply() }
    /**
     * "" means no boot start result has been recorded.
     */
    var bootStartResult: String
        get() = sp.getString("boot_result", "")!!
        set(v) { sp.edit().putString("boot_result", v).apply() }

    // UI theme mode (default MODE_NIGHT_NO).
    var themeMode: Int
        get() = sp.getInt("theme_mode", AppCompatDelegate.MODE_NIGHT_NO)
        set(v) = sp.edit().putInt("theme_mode", v).apply()

    // Audio link codec (default PCM16).
    var linkCodec: String
        get() = sp.getString("link_codec", "pcm16")!!
        set(v) = sp.edit().putString("link_codec", v).apply()

    // Set when the user explicitly exited the app.
    var userExited: Boolean
        get() = sp.getBoolean("user_exited", false)
        set(v) = sp.edit().putBoolean("user_exited", v).apply()

    // "Don't show again" for the accessibility warning banner.
    var a11yWarnHidden: Boolean
        get() = sp.getBoolean("a11y_warn_hidden", false)
        set(v) = sp.edit().putBoolean("a11y_warn_hidden", v).apply()

    // DMR id (0 = unknown).
    var dmrId: Int
        get() = sp.getInt("dmr_id", 0)
        set(v) = sp.edit().putInt("dmr_id", v).apply()

    // Org user flag.
    var orgUser: Boolean
        get() = sp.getBoolean("org_user", false)
        set(v) = sp.edit().putBoolean("org_user", v).apply()

    // Wake the screen on incoming audio (default on).
    var wakeOnRx: Boolean
        get() = sp.getBoolean("wake_on_rx", true)
        set(v) = sp.edit().putBoolean("wake_on_rx", v).apply()

    // Dim the display while idle (default on).
    var dimIdle: Boolean
        get() = sp.getBoolean("dim_idle", true)
        set(v) = sp.edit().putBoolean("dim_idle", v).apply()

    // Idle seconds before the screen blanks (0 = off).
    var screenOffSec: Int
        get() = sp.getInt("screen_off_sec", 0)
        set(v) = sp.edit().putInt("screen_off_sec", v).apply()

    // UI density (default 0).
    var uiDensity: Int
        get() = sp.getInt("ui_density", 0)
        set(v) = sp.edit().putInt("ui_density", v).apply()

    // Double-tap wake (default off).
    var dblTapWake: Boolean
        get() = sp.getBoolean("dbl_tap_wake", false)
        set(v) = sp.edit().putBoolean("dbl_tap_wake", v).apply()

    // RX level meter; off by default on devices with two or fewer cores.
    var rxMeterOn: Boolean
        get() = sp.getBoolean("rx_meter_on", Runtime.getRuntime().availableProcessors() > 2)
        set(v) = sp.edit().putBoolean("rx_meter_on", v).apply()
    /**
     * Uses the same core-count threshold as the rxMeterOn default, so keep the two in step. With 2
     * cores this is true and the meter defaults to off.
     */
    val rxMeterWeakDevice: Boolean get() = Runtime.getRuntime().availableProcessors() <= 2

    // Last-heard panel mode (default "lastheard").
    var lastHeardMode: String
        get() = sp.getString("last_heard_mode", "lastheard") ?: "lastheard"
        set(v) = sp.edit().putString("last_heard_mode", v).apply()

    // Known room ids and last room-check time, for flagging new channels.
    var seenRoomIds: Set<String>
        get() = sp.getStringSet("seen_room_ids", emptySet()) ?: emptySet()
        set(v) = sp.edit().putStringSet("seen_room_ids", v).apply()
    /**
     * 0 means no room check has been recorded yet.
     */
    var roomCheckAtMs: Long
        get() = sp.getLong("room_check_at", 0L)
        set(v) = sp.edit().putLong("room_check_at", v).apply()

    // "Don't show again" for the battery-optimisation banner.
    var pwrWarnHidden: Boolean
        get() = sp.getBoolean("pwr_warn_hidden", false)
        set(v) = sp.edit().putBoolean("pwr_warn_hidden", v).apply()

    // Last measured GPS time to first fix (ms).
    var gpsTtffMs: Int
        get() = sp.getInt("gps_ttff_ms", 0)
        set(v) = sp.edit().putInt("gps_ttff_ms", v).apply()

    // Whether a GPS fix was ever obtained.
    var gpsEverFixed: Boolean
        get() = sp.getBoolean("gps_ever_fixed", false)
        set(v) = sp.edit().putBoolean("gps_ever_fixed", v).apply()

    // TX mic gain level and transmit time-out (s).
    var micGainLevel: Int
        get() = sp.getInt("mic_gain_lvl", 0)
        set(v) = sp.edit().putInt("mic_gain_lvl", v).apply()
    /**
     * Transmit time-out in seconds, default 60. Writes are not clamped.
     */
    var totSec: Int
        get() = sp.getInt("tot", 60)
        set(v) = sp.edit().putInt("tot", v).apply()
    // Config-changed flag.
    var cfgDirty: Boolean
        get() = sp.getBoolean("cfg_dirty", false)
        set(v) = sp.edit().putBoolean("cfg_dirty", v).apply()

    // Start the service automatically at boot (default on).
    var autoStart: Boolean
        get() = sp.getBoolean("autostart", true)
        set(v) = sp.edit().putBoolean("autostart", v).apply()

    // Watch voice gain, 10–100, default 50.
    var watchGainPct: Int
        get() = sp.getInt("watch_gain_pct", 50).coerceIn(10, 100)
        set(v) = sp.edit().putInt("watch_gain_pct", v.coerceIn(10, 100)).apply()

    // Self-update: version code, name and download URL.
    var otaCode: Int
        get() = sp.getInt("ota_code", 0)
        set(v) = sp.edit().putInt("ota_code", v).apply()
    /**
     * Together with otaCode (0) and otaUrl, "" means no update info is stored.
     */
    var otaName: String
        get() = sp.getString("ota_name", "") ?: ""
        set(v) = sp.edit().putString("ota_name", v).apply()
    var otaUrl: String
        get() = sp.getString("ota_url", "") ?: ""
        set(v) = sp.edit().putString("ota_url", v).apply()

    // Volume-key PTT (default on).
    var zelloKeys: Boolean
        get() = sp.getBoolean("zello_keys", true)
        set(v) = sp.edit().putBoolean("zello_keys", v).apply()

    // Ready chime and announcements on/off (default on).
    var readyChimeOn: Boolean
        get() = sp.getBoolean("ready_chime", true)
        set(v) = sp.edit().putBoolean("ready_chime", v).apply()
    var announcementsOn: Boolean
        get() = sp.getBoolean("announcements_on", true)
        set(v) = sp.edit().putBoolean("announcements_on", v).apply()
    // Ids of announcements already heard.
    fun announcementHeard(id: Int): Boolean =
        sp.getStringSet("ann_heard", emptySet())?.contains(id.toString()) == true
    fun markAnnouncementHeard(id: Int) {
        // SharedPreferences forbids modifying the set returned by getStringSet, so the ids are
        // copied into a fresh HashSet before adding. Writing the same mutated instance back could
        // also go unpersisted.
        val s = HashSet(sp.getStringSet("ann_heard", emptySet()) ?: emptySet())
        s.add(id.toString())
        // bound the set to 80 entries (sharedprefs string sets are unordered), the new id kept
        val trimmed = if (s.size > 80) (s.filter { it != id.toString() }.takeLast(79) + id.toString()).toHashSet() else s
        // The stored set never holds more than 80 ids. Marking an id that is already present
        // leaves the size unchanged.
        sp.edit().putStringSet("ann_heard", trimmed).apply()
    }

    // Chirp for TX in other rooms (default on).
    var otherRoomChirp: Boolean
        get() = sp.getBoolean("other_room_chirp", true)
        set(v) = sp.edit().putBoolean("other_room_chirp", v).apply()

    // Roger beep: 0 off / 1 BOT / 2 EOT / 3 both. Legacy bool migrates to EOT.
    var rogerBeepMode: Int
        get() {
            // -1 means "roger_beep_mode" was never written. A stored value is clamped to 0..3 on
            // read as well as on write.
            val v = sp.getInt("roger_beep_mode", -1)
            if (v >= 0) return v.coerceIn(BEEP_OFF, BEEP_BOTH)
            // Migration from the old boolean key: true maps to EOT only, false or absent to off.
            // The old key is left in place, but once the new key is written it always wins.
            return if (sp.getBoolean("roger_beep", false)) BEEP_EOT else BEEP_OFF
        }
        set(v) = sp.edit().putInt("roger_beep_mode", v.coerceIn(BEEP_OFF, BEEP_BOTH)).apply()

    /** BOT cue wanted (BEEP_BOT or BEEP_BOTH). */
    val rogerBeepAtStart: Boolean get() = rogerBeepMode == BEEP_BOT || rogerBeepMode == BEEP_BOTH

    /** EOT cue wanted (BEEP_EOT or BEEP_BOTH). */
    val rogerBeepAtEnd: Boolean get() = rogerBeepMode == BEEP_EOT || rogerBeepMode == BEEP_BOTH

    // Roger beep volume 0–100, default 50.
    var rogerBeepVol: Int
        get() = sp.getInt("roger_beep_vol", 50)
        set(v) = sp.edit().putInt("roger_beep_vol", v.coerceIn(0, 100)).apply()

    // Alert-tone volume 0–100, default 100.
    var alertVolPct: Int
        get() = sp.getInt("alert_vol", 100)
        set(v) = sp.edit().putInt("alert_vol", v.coerceIn(0, 100)).apply()

    // Roger beep tone, an index into RogerBeep.TONES.
    var rogerBeepTone: Int
        get() = sp.getInt("roger_beep_tone", 0).coerceIn(0, RogerBeep.TONES.size - 1)
        set(v) = sp.edit().putInt("roger_beep_tone", v).apply()

    // Missed calls, stored as a string.
    var missedCalls: String
        get() = sp.getString("pc_missed", "") ?: ""
        set(v) = sp.edit().putString("pc_missed", v).apply()

    // Call pip (default on).
    var pcPip: Boolean
        get() = sp.getBoolean("pc_pip", true)
        set(v) = sp.edit().putBoolean("pc_pip", v).apply()

    // --- RF link ---
    var rfLinkArmed: Boolean          // default OFF
        get() = sp.getBoolean("rf_link_armed", false)
        set(v) = sp.edit().putBoolean("rf_link_armed", v).apply()
    /**
     * The default is 0f when no frequency has been stored. Writes are not range-checked.
     */
    var rfTxMhz: Float
        get() = sp.getFloat("rf_tx_mhz", 0f)
        set(v) = sp.edit().putFloat("rf_tx_mhz", v).apply()
    var rfRxMhz: Float
        get() = sp.getFloat("rf_rx_mhz", 0f)
        set(v) = sp.edit().putFloat("rf_rx_mhz", v).apply()
    /**
     * CTCSS is kept as a string, default "0", and is not validated here.
     */
    var rfCtcss: String
        get() = sp.getString("rf_ctcss", "0") ?: "0"
        set(v) = sp.edit().putString("rf_ctcss", v).apply()
    var rfNarrow: Boolean
        get() = sp.getBoolean("rf_narrow", false)
        set(v) = sp.edit().putBoolean("rf_narrow", v).apply()
    /**
     * Only writes are clamped to 0..8. A value stored by other means is returned as is, and the
     * default is 3.
     */
    var rfSq: Int
        get() = sp.getInt("rf_sq", 3)
        set(v) = sp.edit().putInt("rf_sq", v.coerceIn(0, 8)).apply()
    var rfHighPower: Boolean
        get() = sp.getBoolean("rf_high_power", true)
        set(v) = sp.edit().putBoolean("rf_high_power", v).apply()
    // RF RX/TX gain, 0–100.
    var rfRxGain: Int
        get() = sp.getInt("rf_rx_gain", 50)
        set(v) = sp.edit().putInt("rf_rx_gain", v.coerceIn(0, 100)).apply()
    /**
     * Same 0..100 write clamp and default of 50 as rfRxGain.
     */
    var rfTxGain: Int
        get() = sp.getInt("rf_tx_gain", 50)
        set(v) = sp.edit().putInt("rf_tx_gain", v.coerceIn(0, 100)).apply()

    // Calling channel ("" = off).
    var callChannel: String
        get() = sp.getString("call_channel", "")!!
        set(v) = sp.edit().putString("call_channel", v).apply()
    /**
     * Defaults to on.
     */
    var callAutoSwitch: Boolean
        get() = sp.getBoolean("call_auto_switch", true)
        set(v) = sp.edit().putBoolean("call_auto_switch", v).apply()
    // Seconds before returning from the calling channel (default 15).
    var callReturnSec: Int
        get() = sp.getInt("call_return_sec", 15)
        set(v) = sp.edit().putInt("call_return_sec", v).apply()

    // Callsign SSID (0–4).
    var ssid: Int
        get() = sp.getInt("ssid", 0)
        set(v) = sp.edit().putInt("ssid", v.coerceIn(SMALLTALK_OFF, SMALLTALK_VOX)).apply()
    // APRS SSID, 0–15; defaults to ssid + 7.
    var aprsSsid: Int
        get() = sp.getInt("aprs_ssid", ssid + 7)
        set(v) = sp.edit().putInt("aprs_ssid", v.coerceIn(0, 15)).apply()
    // APRS map symbol (default "/[").
    var aprsSymbol: String
        get() = sp.getString("aprs_symbol", "/[") ?: "/["
        set(v) = sp.edit().putString("aprs_symbol", v).apply()

    // SMALLTALK — open mic. 0=off, 1=hold, 2=toggle,
    // 3=toggle + auto-mute on pause, 4=VOX.
    var smalltalkMode: Int
        get() = sp.getInt("smalltalk_mode", SMALLTALK_TOGGLE_AUTO)
        set(v) = sp.edit().putInt("smalltalk_mode", v.coerceIn(SMALLTALK_OFF, SMALLTALK_VOX)).apply()
    // Auto-mute hangover (ms).
    var smalltalkHangMs: Int
        get() = sp.getInt("smalltalk_hang_ms", 1200)
        set(v) = sp.edit().putInt("smalltalk_hang_ms", v.coerceIn(400, 4000)).apply()
    // Side key for smalltalk (0 = none, else keycode).
    var smalltalkKey: Int
        get() = sp.getInt("smalltalk_key", 0)
        set(v) = sp.edit().putInt("smalltalk_key", v).apply()
    // Smalltalk mic gain, 0–100.
    var smalltalkMicGain: Int
        get() = sp.getInt("smalltalk_mic_gain", 40)
        set(v) = sp.edit().putInt("smalltalk_mic_gain", v.coerceIn(0, 100)).apply()
    // VOX open threshold, 6–30.
    var smalltalkSensitivity: Int
        get() = sp.getInt("smalltalk_sens", 12)
        set(v) = sp.edit().putInt("smalltalk_sens", v.coerceIn(6, 30)).apply()

    /** Configured when a username and central URL are set, or an off-central
     *  gateway is saved. */
    val isConfigured: Boolean get() = (username.isNotBlank() && centralUrl.isNotBlank()) || OffGateway.listFromJson(offGatewaysJson).isNotEmpty()

    // ZeroTouch is disabled.
    val canZeroTouch: Boolean get() = false

    /** Announcing needs a central URL and a device id. */
    val canAnnounce: Boolean get() = centralUrl.isNotBlank() && deviceId.isNotEmpty()

    /** Ready once configured (or ZeroTouch is possible). */
    val readyToRun: Boolean get() = isConfigured || canZeroTouch

    // Optional action-cam URL (stored trimmed).
    var actionCamUrl: String
        get() = sp.getString("actioncam_url", "")!!
        set(v) = sp.edit().putString("actioncam_url", v.trim()).apply()

    // Acceptable-use consent version (0 = not accepted). Bumping CONSENT_VERSION
    // forces re-acceptance for a changed policy.
    var consentVersion: Int
        get() = sp.getInt("consent_ver", 0)
        set(v) = sp.edit().putInt("consent_ver", v).apply()
    /**
     * Uses >= so any version at or above the current policy counts as accepted. The default of 0
     * is never accepted while CONSENT_VERSION is 1 or more.
     */
    val consentAccepted: Boolean get() = consentVersion >= CONSENT_VERSION

    // Last policy state.
    var polState: String
        get() = sp.getString("pol_state", "") ?: ""
        set(v) = sp.edit().putString("pol_state", v).apply()

    // SIM details and check state.
    var simIccid: String
        get() = sp.getString("sim_iccid", "") ?: ""
        set(v) = sp.edit().putString("sim_iccid", v).apply()
    var simNumber: String
        get() = sp.getString("sim_number", "") ?: ""
        set(v) = sp.edit().putString("sim_number", v).apply()
    var simCarrier: String
        get() = sp.getString("sim_carrier", "") ?: ""
        set(v) = sp.edit().putString("sim_carrier", v).apply()
    var simExpiry: String
        get() = sp.getString("sim_expiry", "") ?: ""
        set(v) = sp.edit().putString("sim_expiry", v).apply()
    /**
     * 0 means no expiry time is stored.
     */
    var simExpiryAt: Long
        get() = sp.getLong("sim_expiry_at", 0L)
        set(v) = sp.edit().putLong("sim_expiry_at", v).apply()
    /**
     * 0 means the SIM has not been checked yet.
     */
    var simCheckedAt: Long
        get() = sp.getLong("sim_checked_at", 0L)
        set(v) = sp.edit().putLong("sim_checked_at", v).apply()
    var simState: String
        get() = sp.getString("sim_state", "") ?: ""
        set(v) = sp.edit().putString("sim_state", v).apply()

    /**
     * The label arrays below are indexed by the matching Int settings. Their order must follow the
     * constants and the setter clamps.
     */
    companion object {
        // Fallback for serverUrl when "url" is absent. Because the getter's default is non-null,
        // its !! cannot fail.
        const val DEFAULT_URL = "wss://signal.example/ws"
        // Index 0 and 1 must match ACTION_NORMAL and ACTION_TRIP.
        val ACTION_MODE_LABELS = arrayOf("Normal", "Trip")
        const val ACTION_NORMAL = 0
        const val ACTION_TRIP = 1

        // Index 0..2 must match PTT_MODE_PTT, PTT_MODE_TOGGLE and PTT_MODE_TOGGLE_AUTO.
        val PTT_MODE_LABELS = arrayOf("กดค้าง = พูด (PTT)", "แตะสลับ เริ่ม/หยุด (Toggle)", "แตะเริ่ม แล้วหยุดเองเมื่อเงียบ")
        const val PTT_MODE_PTT = 0
        const val PTT_MODE_TOGGLE = 1
        const val PTT_MODE_TOGGLE_AUTO = 2

        // SMALLTALK — open mic for fast TX. 0=off 1=hold 2=toggle 3=toggle+auto 4=VOX.
        val SMALLTALK_MODE_LABELS = arrayOf(
            "ปิด (ไม่ใช้ปุ่มหูฟัง)",
            "กดค้าง = พูด (PTT)",
            "แตะสลับ เริ่ม/หยุด (toggle)",
            "แตะเริ่ม แล้วหยุดเองเมื่อเงียบ",
            "VOX — เปิดไมค์อัตโนมัติเมื่อพูด",
        )
        // Values index SMALLTALK_MODE_LABELS and match the 0..4 clamp in the smalltalkMode setter.
        const val SMALLTALK_OFF = 0
        const val SMALLTALK_HOLD = 1
        const val SMALLTALK_TOGGLE = 2
        // This is the smalltalkMode default when nothing is stored.
        const val SMALLTALK_TOGGLE_AUTO = 3
        const val SMALLTALK_VOX = 4
        /** Smalltalk auto-mute hangover choices (ms). */
        val SMALLTALK_HANG_STEPS = intArrayOf(400, 600, 800, 1200, 1600, 2000, 3000)
        /** VOX sensitivity steps + labels. */
        val SMALLTALK_SENS_STEPS = intArrayOf(8, 12, 18, 24)
        // Parallel to SMALLTALK_SENS_STEPS by index, so both arrays must keep the same length and
        // order.
        val SMALLTALK_SENS_LABELS = arrayOf(
            "ไว (ตัดง่าย)",
            "ปกติ",
            "ทนเสียงรบกวน",
            "ทนเสียงรบกวนมาก",
        )
        /** Label for a stored smalltalk_sens value (first step at or above it, else the last). */
        fun smalltalkSensLabel(v: Int): String =
            SMALLTALK_SENS_LABELS[SMALLTALK_SENS_STEPS.indexOfFirst { it >= v }
                .let { if (it < 0) SMALLTALK_SENS_LABELS.size - 1 else it }]

        // ROGER beep: 0=off, 1=BOT, 2=EOT (legacy), 3=BOT+EOT.
        val BEEP_MODE_LABELS = arrayOf("ปิด", "ต้นคีย์ (BOT)", "ท้ายคีย์ (EOT)", "ทั้งต้นและท้าย (BOTH)")
        // Values index BEEP_MODE_LABELS and match the 0..3 clamp in rogerBeepMode.
        // rogerBeepAtStart and rogerBeepAtEnd both treat BEEP_BOTH as true.
        const val BEEP_OFF = 0
        const val BEEP_BOT = 1
        const val BEEP_EOT = 2
        const val BEEP_BOTH = 3

        // Consent to the acceptable-use policy. Bump to force re-accept after a
        // policy change.
        const val CONSENT_VERSION = 1

        // Default knob broadcast action.
        const val DEFAULT_KNOB = "com.dfl.knob"

        // Default central server.
        const val DEFAULT_CENTRAL = "https://central.example"
    }
}
