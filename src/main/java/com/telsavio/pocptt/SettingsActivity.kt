package com.telsavio.pocptt

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.telsavio.pocptt.databinding.ActivitySettingsBinding
import com.telsavio.pocptt.net.AslClient
import com.telsavio.pocptt.net.AslRoom
import com.telsavio.pocptt.net.DmrLink
import com.telsavio.pocptt.net.DmrServers
import com.telsavio.pocptt.net.PlanClient
import kotlin.concurrent.thread
import kotlin.enums.EnumEntries

/**
 * The settings screen: the account, the bound keys, rooms, the calling channel, watching, AllStar
 * rooms, and the app-wide actions. Its rows sit on a [RowPager]; their values and clicks are small
 * callback classes. Requests to the central run off the main thread.
 */
class SettingsActivity : AppCompatActivity() {
    lateinit var prefs: Prefs
    lateinit var pager: RowPager
    private lateinit var b: ActivitySettingsBinding
    // The user's AllStar rooms as the central last listed them.
    private var aslRooms: List<AslRoom> = emptyList()

    /** APRS map symbols: (the code prefs.aprsSymbol stores, its label). */
    val APRS_SYMBOLS = listOf(
        "/[" to "คนเดินเท้า", "/>" to "รถยนต์", "/k" to "รถกระบะ", "/<" to "รถจักรยานยนต์",
        "/b" to "จักรยาน", "/-" to "บ้าน", "/s" to "เรือ", "/a" to "รถพยาบาล")

    /** The key slots [arm] and [clear] work on. */
    enum class Learn { PTT, UP, DOWN, SOS }

    companion object {
        // Report categories: (code sent to the gateway, label).
        private val REPORT_CATS = listOf("audio" to "เสียง", "connect" to "การเชื่อมต่อ",
            "gps" to "ตำแหน่ง GPS", "other" to "อื่น ๆ")
        private val CALL_RETURN_STEPS = intArrayOf(5, 10, 15, 30, 60)

        /**
         * The DMR profile dialog's TG line for the net picked in [spinner]: the TG LocalDmr.linkTg
         * will link (an XLX module gives 4001 + its letter). The module field and picker show for
         * XLX only.
         */
        fun editDmrProfileRefreshHint(nets: EnumEntries<LocalDmr.Net>, spinner: Spinner, fModule: EditText,
                                      pickModule: TextView, fTg: EditText, hint: TextView) {
            val net = nets.getOrNull(spinner.selectedItemPosition) ?: return
            val xlx = if (net == LocalDmr.Net.XLX) View.VISIBLE else View.GONE
            fModule.visibility = xlx; pickModule.visibility = xlx
            val tg = LocalDmr.linkTg(LocalDmr.Profile("", "", net, "", 0, "", "",
                fTg.text.toString().trim(), fModule.text.toString()))
            hint.text = if (tg.isEmpty()) "ยังไม่ได้ตั้ง TG" else "จะเข้า TG $tg"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ScreenLock.apply(this)
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        b = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(b.root)
        pager = RowPager(this, b.rows, b.title, getString(R.string.settings))
        pager.section(getString(R.string.account), { prefs.username }) { r -> accountRows(r) }
        pager.section("ผูกปุ่ม") { r -> keyRows(r) }
        pager.action("ห้องที่รับฟัง", onClick = OpenRoomManagerAction(this))
        pager.action("ช่องเรียก", CallChannelLabel(this), OpenCallChannel(this))
        pager.action(getString(R.string.watch_on), WatchStateLabel(), PushWatchOptionsPage(this))
        pager.action(getString(R.string.asl_rooms_btn), onClick = OpenAslRooms(this))
        pager.action("local-DMR", DmrProfileName(this), OpenLocalDmr(this))
        pager.action("ข้อมูลซิม", { prefs.simNumber }) { startActivity(Intent(this, SimInfoActivity::class.java)) }
        pager.action(getString(R.string.rf_setup)) { startActivity(Intent(this, RfLinkSetupActivity::class.java)) }
        pager.action(getString(R.string.advanced_settings)) {
            startActivity(Intent(this, AdvancedSettingsActivity::class.java))
        }
        pager.action(getString(R.string.check_update)) { Updater.checkNow(this) }
        pager.action("แจ้งปัญหา") { reportProblem() }
        pager.action("ล้างข้อมูลทั้งหมด", onClick = ClearDataAction(this))
        pager.showRoot()
    }

    @Deprecated("Back leaves a page before it leaves the screen.")
    override fun onBackPressed() {
        if (!pager.back()) finish()
    }

    // Back from the SIM screen and the others, the rows show what was set there.
    override fun onResume() { super.onResume(); pager.rebuild() }

    override fun onDestroy() {
        // The watch gain marks its change; the gateway gets it as the screen closes.
        if (isFinishing && prefs.cfgDirty) PttService.instance?.pushConfig()
        super.onDestroy()
    }

    private fun accountRows(r: RowList) {
        r.row(getString(R.string.hint_username), { prefs.username }, onClick = EditUsernameAction(this, r))
        r.row(getString(R.string.hint_password), PasswordSummary(this), onClick = PasswordAction(this, r))
        r.toggle("ใช้รหัสองค์กร", get = HasOrgCodeCheck(this), set = OrgCodeSwitch(this))
        // Shown only with an org code; turning it on or off rebuilds the page.
        if (prefs.orgCode.isNotEmpty()) r.row("รหัสองค์กร", OrgCodeSummary(this), onClick = AskOrgCodeAction(this))
        r.row(getString(R.string.dmr_id_label), DmrIdSummary(this), getString(R.string.dmr_id_check)) { checkDmrId() }
        r.row("หมายเลขเครื่อง / SSID", NetworkNumberLabel(this), onClick = NetworkPageAction(this))
        r.row("บันทึกและตรวจบัญชี", accent = true, onClick = SaveAndCheckAction(this))
        r.row(getString(R.string.logout_change_user)) { logout() }
    }

    private fun keyRows(r: RowList) {
        r.row(getString(R.string.bind_ptt), PttKeyName(this), getString(R.string.bind_keys_hint),
            onLong = ClearPtt(this), onClick = ArmPtt(this))
        r.row(getString(R.string.bind_up), ChUpKeyName(this), onLong = ClearUp(this), onClick = ArmUp(this))
        r.row(getString(R.string.bind_down), ChDownKeyName(this), onLong = ClearDown(this), onClick = ArmDown(this))
        r.row(getString(R.string.bind_sos), SosKeyName(this), onLong = ClearSos(this), onClick = ArmSos(this))
        r.row(getString(R.string.enable_a11y_ptt), onClick = OpenAccessibilitySettings(this))
    }

    /** Binds [slot] to the next key pressed; Back cancels. */
    fun arm(slot: Learn) {
        val d = Dialogs.showSized(AlertDialog.Builder(this).setMessage(R.string.press_key_now)
            .setNegativeButton(android.R.string.cancel, null))
        // Set after showSized, so it replaces the D-pad handling there: every key is a candidate.
        d.setOnKeyListener { _, code, e ->
            if (e.action == KeyEvent.ACTION_DOWN) {
                d.dismiss()
                if (code == KeyEvent.KEYCODE_BACK) toast(getString(R.string.binding_cancelled)) else setKey(slot, code)
                pager.rebuild()
            }
            true
        }
    }

    fun clear(slot: Learn) {
        setKey(slot, 0)
        toast(getString(R.string.binding_cleared))
        pager.rebuild()
    }

    private fun setKey(slot: Learn, code: Int) {
        when (slot) {
            Learn.PTT -> prefs.pttKey = code
            Learn.UP -> prefs.chUpKey = code
            Learn.DOWN -> prefs.chDownKey = code
            Learn.SOS -> prefs.sosKey = code
        }
    }

    /** A key code as its name, e.g. VOLUME_UP; a dash for 0 (unbound). */
    fun keyName(keyCode: Int): String =
        if (keyCode == 0) "—" else KeyEvent.keyCodeToString(keyCode).removePrefix("KEYCODE_")

    fun askOrgCode() {
        SettingsUi.text(this, "รหัสองค์กร", prefs.orgCode, "org") {
            prefs.orgCode = it
            // Set again, so a username typed with this org's prefix does not get it twice.
            prefs.username = prefs.usernameLocal
            pager.rebuild()
        }
    }

    /** Checks the account with the central; a good one stores its DMR ID and the service logs in with it. */
    fun saveAndCheck() {
        val user = prefs.username; val pass = prefs.password; val central = prefs.centralUrl
        if (user.isBlank()) { toast("ใส่ชื่อผู้ใช้ก่อน"); return }
        toast(getString(R.string.checking_login))
        thread {
            val r = PlanClient.fetch(central, user, pass)
            runOnUiThread {
                when {
                    r is PlanClient.Result.Ok -> {
                        if (r.dmrId > 0) prefs.dmrId = r.dmrId
                        pager.rebuild()
                        toast(getString(R.string.login_ok))
                        PttService.instance?.connect()
                            ?: ContextCompat.startForegroundService(this, Intent(this, PttService::class.java))
                    }
                    // The central answered and refused the account.
                    r is PlanClient.Result.Err && !r.reason.startsWith("network") && !r.reason.startsWith("http_") ->
                        toast(getString(R.string.login_bad))
                    else -> toast(getString(R.string.login_failed_short) + " — " + getString(R.string.login_failed_hint))
                }
            }
        }
    }

    /** The central's rooms for this account, ticked when subscribed; Save sends the ticked ones, and the link reconnects. */
    fun openRoomManager() = central({ roomState() }) { st ->
        pickRooms("ห้องที่รับฟัง", st.rooms, st.rooms.map { it.on }) { keys ->
            central({ PlanClient.saveSubscriptions(prefs.centralUrl, prefs.username, prefs.password, keys, prefs.deviceId).takeIf { it } }) {
                toast(getString(R.string.saved))
                PttService.instance?.connect()
            }
        }
    }

    /** The calling channel (a room of the gateway, or off), the automatic switch to it and the time back. */
    fun openCallChannel() = pager.push("ช่องเรียก") { r ->
        r.row("ห้องช่องเรียก", CallChannelLabel(this)) {
            val rooms = PttService.instance?.rooms.orEmpty()
            SettingsUi.choice(this, "ช่องเรียก", arrayOf("ปิด") + rooms, rooms.indexOf(prefs.callChannel) + 1) {
                prefs.callChannel = if (it == 0) "" else rooms[it - 1]
                r.refresh()
            }
        }
        r.toggle(getString(R.string.call_auto_switch), getString(R.string.call_auto_switch_hint),
            { prefs.callAutoSwitch }) { prefs.callAutoSwitch = it }
        r.row(getString(R.string.call_return_sec), { "${prefs.callReturnSec} วินาที" }) {
            SettingsUi.steps(this, getString(R.string.call_return_sec), CALL_RETURN_STEPS, prefs.callReturnSec,
                { "$it วินาที" }) { prefs.callReturnSec = it; r.refresh() }
        }
    }

    /** The watch page: on / off (saved to the central, then the service), the watch volume, the rooms. */
    fun buildWatchOptions(r: RowList) {
        r.toggle("เปิดเฝ้าฟัง", getString(R.string.watch_on_hint), WatchOnGetter()) { on ->
            central({ PlanClient.saveWatchOn(prefs.centralUrl, prefs.username, prefs.password, on, prefs.deviceId, prefs.ssid).takeIf { it } }) {
                PttService.instance?.setWatch(on)
                r.refresh()
            }
        }
        r.row(getString(R.string.watch_gain), { WatchGainLabel(this)(prefs.watchGainPct) }, getString(R.string.watch_gain_hint)) {
            SettingsUi.slider(this, getString(R.string.watch_gain), prefs.watchGainPct, 10, 100, WatchGainLabel(this), SetWatchGain(this, r))
        }
        r.row("เลือกห้องที่เฝ้าฟัง", onClick = OpenWatchManager(this))
    }

    /** The rooms to watch, watched ones first; Save sends the ticked ones to the central and the service. */
    fun openWatchManager() = central({ roomState() }) { st ->
        val rooms = st.rooms.sortedWith(WatchComparator().reversed())
        pickRooms(getString(R.string.watch_on), rooms, rooms.map { it.watch > 0 }) { keys ->
            central({ PlanClient.saveWatchRooms(prefs.centralUrl, prefs.username, prefs.password, keys, prefs.deviceId).takeIf { it } }) {
                PttService.instance?.let { it.watch(keys, it.watchOn) }
                toast(getString(R.string.saved))
            }
        }
    }

    private fun roomState() = PlanClient.fetchRoomState(prefs.centralUrl, prefs.username, prefs.password, prefs.deviceId)

    /** A tick list of [rooms]; Save gives [onSave] the keys of the ticked ones. */
    private fun pickRooms(title: String, rooms: List<PlanClient.RoomItem>, on: List<Boolean>, onSave: (List<String>) -> Unit) {
        val ticked = on.toBooleanArray()
        Dialogs.showSized(AlertDialog.Builder(this).setTitle(title)
            .setMultiChoiceItems(rooms.map { "${it.room} · ${it.gwName}" }.toTypedArray(), ticked) { _, i, c -> ticked[i] = c }
            .setPositiveButton(R.string.save) { _, _ -> onSave(rooms.filterIndexed { i, _ -> ticked[i] }.map { it.key }) }
            .setNegativeButton(android.R.string.cancel, null))
    }

    /**
     * Runs [work] off the main thread, then [done] with its result on it, unless the screen has
     * closed meanwhile (a dialog would have no window); null (failed or refused) is toasted.
     */
    private fun <T> central(work: () -> T?, done: (T) -> Unit) {
        thread {
            val r = work()
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                if (r == null) toast("ติดต่อศูนย์กลางไม่สำเร็จ — ตรวจบัญชีและอินเทอร์เน็ต") else done(r)
            }
        }
    }

    /** The user's AllStar rooms on the central: add, edit (a new target node moves the room), delete. */
    fun openAslRooms() = loadAsl {
        pager.push(getString(R.string.asl_rooms_btn)) { r ->
            for (a in aslRooms) r.row(a.roomName, { a.status }, "โหนด ${a.nodeNumber} → ${a.targetNode}") { editAslRoom(a) }
            r.row("+ เพิ่มห้อง") { editAslRoom(null) }
        }
    }

    // A failed list still opens the page: adding a room then tells why (AslClient.save's message).
    private fun loadAsl(then: () -> Unit) {
        thread {
            val l = AslClient.list(prefs.centralUrl, prefs.username, prefs.password)
            runOnUiThread {
                if (l == null) toast("โหลดห้อง AllStar ไม่ได้ — ตรวจบัญชีและอินเทอร์เน็ต")
                aslRooms = l.orEmpty()
                then()
            }
        }
    }

    private fun editAslRoom(a: AslRoom?) {
        val f = listOf("ชื่อห้อง" to a?.roomName, "โหนด" to a?.nodeNumber, "ปลายทาง" to a?.targetNode,
            "หมายเหตุ" to a?.note, "รหัสลับ" to null).map { (h, v) -> EditText(this).apply { hint = h; setText(v.orEmpty()) } }
        val bld = AlertDialog.Builder(this).setTitle(a?.roomName ?: "เพิ่มห้อง AllStar")
            .setView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; f.forEach { addView(it) } })
            .setPositiveButton(R.string.save, null).setNegativeButton(android.R.string.cancel, null)
        if (a != null) bld.setNeutralButton("ลบ", null)
        val d = Dialogs.showSized(bld)
        // Save and delete close the dialog only once the central takes them; its message shows either way.
        fun send(delete: Boolean, close: () -> Unit) {
            val t = f.map { it.text.toString().trim() }
            val room = AslRoom(a?.id ?: 0, t[0], t[1], t[2], t[3], a?.status ?: "pending", a?.dnsIp.orEmpty(), a?.hasSecret == true)
            thread {
                val (ok, msg) = AslClient.save(prefs.centralUrl, prefs.username, prefs.password, room, t[4], delete)
                runOnUiThread { toast(msg); if (ok) { close(); loadAsl { pager.rebuild() } } }
            }
        }
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { send(false, DismissAslRoomDialog(d)) }
        if (a != null) d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { send(true, DismissAslRoomDialog(d)) }
    }

    /** A category, then the text; ReportProblemCallback sends it through the service. */
    private fun reportProblem() {
        SettingsUi.choice(this, "แจ้งปัญหา", REPORT_CATS.map { it.second }.toTypedArray(), -1) { i ->
            SettingsUi.text(this, "แจ้งปัญหา: ${REPORT_CATS[i].second}", "", "รายละเอียด",
                onSave = ReportProblemCallback(REPORT_CATS[i].first, this))
        }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()

    // ---- local DMR: profiles and their test ----

    /** The local-DMR profiles; a profile's row edits, tests or deletes it, the last row adds one. */
    fun openLocalDmr() {
        DmrServers.refreshIfStale(this)
        pager.push("local-DMR") { r ->
            for (p in LocalDmr.profiles(this))
                r.row(p.name, { LocalDmr.linkTg(p).ifEmpty { "—" } }, "${p.net.label} · ${p.host}:${p.port}") { editDmrProfile(p) }
            r.row("+ เพิ่มโปรไฟล์") { editDmrProfile(null) }
        }
    }

    /** The profile dialog: save, delete ([p] only), and test with the fields as they are. */
    private fun editDmrProfile(p: LocalDmr.Profile?) {
        val nets = LocalDmr.Net.entries
        fun field(h: String, v: String?, type: Int = InputType.TYPE_CLASS_TEXT) =
            EditText(this).apply { hint = h; inputType = type; setText(v.orEmpty()) }
        val num = InputType.TYPE_CLASS_NUMBER
        val fName = field("ชื่อโปรไฟล์", p?.name)
        val spinner = Spinner(this, Spinner.MODE_DIALOG).apply {
            adapter = ArrayAdapter(this@SettingsActivity, android.R.layout.simple_spinner_item, nets.map { it.label })
            setSelection(nets.indexOf(p?.net ?: LocalDmr.Net.BM))
        }
        val pickServer = TextView(this).apply { text = "เลือกเซิร์ฟเวอร์จากรายการ…" }
        val fHost = field("โฮสต์", p?.host, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        val fPort = field("พอร์ต", p?.port?.toString(), num)
        val fId = field(getString(R.string.dmr_id_label), p?.dmrId ?: prefs.dmrId.takeIf { it > 0 }?.toString(), num)
        val fPass = field(getString(R.string.hint_password), p?.password, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val fTg = field("TG", p?.defaultTg, num)
        val fModule = field("โมดูล XLX (A-Z)", p?.module)
        val pickModule = TextView(this).apply { text = "เลือกโมดูลจากรายการ…" }
        val fCall = field("คอลซายน์", p?.callsign)
        val hint = TextView(this)
        spinner.onItemSelectedListener = DmrProfileSpinnerListener(nets, fHost, fPort, spinner, fModule, pickModule, fTg, hint)
        for (f in listOf(fTg, fModule)) f.addTextChangedListener(DmrHintWatcher(nets, spinner, fModule, pickModule, fTg, hint))
        DmrHintRefresh(nets, spinner, fModule, pickModule, fTg, hint)()
        // The masters / reflectors of DmrServers' list for the net picked; a reflector's modules after it.
        var modules = emptyList<DmrServers.Module>()
        pickServer.setOnClickListener {
            val net = nets[spinner.selectedItemPosition]
            val refl = if (net == LocalDmr.Net.XLX) DmrServers.reflectors(this) else emptyList()
            val list = when (net) {
                LocalDmr.Net.BM -> DmrServers.masters(this)
                LocalDmr.Net.TGIF -> DmrServers.tgif(this)
                else -> refl.map { DmrServers.Master(it.name, it.host, it.port) }
            }
            if (list.isEmpty()) toast("ยังไม่มีรายชื่อเซิร์ฟเวอร์ — ใส่โฮสต์และพอร์ตเอง")
            else SettingsUi.choice(this, net.label, list.map { it.label }.toTypedArray(), -1) { i ->
                fHost.setText(list[i].host); fPort.setText(list[i].port.toString())
                modules = refl.getOrNull(i)?.modules.orEmpty()
            }
        }
        pickModule.setOnClickListener {
            if (modules.isEmpty()) toast("เลือกเซิร์ฟเวอร์ XLX จากรายการก่อน หรือพิมพ์โมดูลเอง")
            else SettingsUi.choice(this, "โมดูล XLX", modules.map { "${it.letter} · ${it.name}" }.toTypedArray(), -1) { fModule.setText(modules[it].letter) }
        }
        fun profile(): LocalDmr.Profile {
            val net = nets[spinner.selectedItemPosition]
            val host = fHost.text.toString().trim()
            return LocalDmr.Profile(p?.id ?: LocalDmr.newId(), fName.text.toString().trim().ifEmpty { host }, net, host,
                fPort.text.toString().toIntOrNull() ?: net.defPort, fId.text.toString().trim(), fPass.text.toString(),
                fTg.text.toString().trim(), fModule.text.toString().trim().uppercase(), fCall.text.toString().trim().uppercase())
        }
        val views = listOf(fName, spinner, pickServer, fHost, fPort, fId, fPass, fTg, fModule, pickModule, hint, fCall)
        val bld = AlertDialog.Builder(this).setTitle(p?.name ?: "เพิ่มโปรไฟล์ DMR")
            .setView(ScrollView(this).apply { addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; views.forEach { addView(it) } }) })
            .setPositiveButton(R.string.save) { _, _ -> LocalDmr.upsert(this, profile()); LocalDmrSession.reloadProfile(this); pager.rebuild() }
            .setNeutralButton("ทดสอบ", null)
        if (p != null) bld.setNegativeButton("ลบ") { _, _ -> LocalDmr.remove(this, p.id); pager.rebuild() }
        else bld.setNegativeButton(android.R.string.cancel, null)
        // The test leaves this dialog open.
        Dialogs.showSized(bld).getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { testDmrProfile(profile()) }
    }

    /** Logs in to [p]'s master, linking its XLX module, and listens 10 s; the dialog shows each step. */
    private fun testDmrProfile(p: LocalDmr.Profile) {
        val log = StringBuilder()
        val view = TextView(this).apply { setPadding(32, 16, 32, 16) }
        val call = p.callsign.ifBlank { prefs.username.substringBefore('-').uppercase() }.ifBlank { "NOCALL" }
        val l = DmrLink(p.host, p.port, p.dmrId.toIntOrNull() ?: 0, p.password, call)
        val said = DmrTestStateCallback(l, this, view, log)
        val tg = LocalDmr.linkTg(p).toIntOrNull() ?: 0
        l.onState = { st ->
            said(st)
            if (st == DmrLink.State.RUNNING) {
                if (p.net == LocalDmr.Net.XLX && tg > 0) {
                    l.sendOptions("XLX:$tg"); l.linkModule(tg)
                    testDmrProfileSay(this, view, log, "→ ขอเข้าโมดูล XLX:$tg")
                }
                view.postDelayed({ l.stop() }, 10_000)
            }
        }
        l.onVoice = DmrTestFrameCallback(this, view, log)
        Dialogs.showSized(AlertDialog.Builder(this).setTitle("ทดสอบ ${p.name}").setView(ScrollView(this).apply { addView(view) })
            .setPositiveButton(android.R.string.ok, null)).setOnDismissListener { l.stop() }
        testDmrProfileSay(this, view, log, "${p.host}:${p.port} · DMR ID ${p.dmrId}")
        l.start()
    }

    // ---- DMR ID claim and log out ----

    /** Claims a DMR ID (the one stored, or another typed) with the central: stored when it gives it;
     *  its refusal is told. */
    fun checkDmrId() {
        val now = if (prefs.dmrId > 0) prefs.dmrId.toString() else ""
        SettingsUi.text(this, getString(R.string.dmr_id_check), now, "DMR ID", InputType.TYPE_CLASS_NUMBER) { typed ->
            val id = typed.trim()
            central({ PlanClient.claimDmrId(prefs.centralUrl, prefs.username, prefs.password, id, prefs.deviceId) }) { r ->
                if (r.ok) { prefs.dmrId = r.dmrId.takeIf { it > 0 } ?: id.toIntOrNull() ?: prefs.dmrId; pager.rebuild() }
                toast(r.msg.ifEmpty { if (r.ok) getString(R.string.saved) else "ติดต่อศูนย์กลางไม่สำเร็จ — ตรวจบัญชีและอินเทอร์เน็ต" })
            }
        }
    }

    /** Logs out: the account and its DMR ID are cleared, the service drops its link, and the account
     *  page shows again, empty. */
    fun logout() {
        prefs.orgCode = ""; prefs.username = ""; prefs.password = ""; prefs.dmrId = 0
        PttService.instance?.connect()
        pager.rebuild()
    }
}

/** Adds [line] to the DMR test's [log] shown in [view], on the UI thread: DmrLink calls from its own. */
fun testDmrProfileSay(activity: SettingsActivity, view: TextView, log: StringBuilder, line: String) =
    activity.runOnUiThread { log.append(line).append('\n'); view.text = log.toString() }
