package com.telsavio.pocptt

import android.app.Activity
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider

import com.telsavio.pocptt.net.Tls12

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * App updates.
 *
 * A newer release reported by the server is offered once per release:
 * Play installs are sent to the Play listing, other installs download the
 * APK in the browser and install it by hand.
 *
 * Also holds the helpers for downloading an APK and installing it, either
 * silently (PackageInstaller session or root `pm install`) or through the
 * system installer.
 */
object Updater {
    /**
     * Auto-dismiss delay for an update prompt, in milliseconds.
     */
    private const val ASK_TIMEOUT_MS = 30_000L
    private val ui = Handler(Looper.getMainLooper())
    @Volatile internal var busy = false           // one update flow at a time
    @Volatile private var notifiedCode = 0        // don't notify the same release twice

    /**
     * Action of the install-result broadcast; the receiver filter and the PendingIntent below must
     * both use this exact string.
     */
    private const val INSTALL_RESULT = "com.tacticalpoc.pocptt.INSTALL_RESULT"

    // Receives the result of a silent-install session. When the system needs
    // the user to confirm (PENDING_USER_ACTION) it sends its confirm intent,
    // which we start ourselves; notify-only devices get a toast instead.
    private val resultReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // A missing status reads as -1 and ends in the failure branch, which logs it.
            val st = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)
            when {
                st == PackageInstaller.STATUS_SUCCESS -> {}  // installed silently
                // The system keeps its confirm screen in EXTRA_INTENT; starting it from a receiver
                // context needs FLAG_ACTIVITY_NEW_TASK.
                st == PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    // notify-only devices are told to update over adb
                    if (notifyOnly(ctx.resources)) {
                        Toast.makeText(ctx, "มีเวอร์ชันใหม่ — อัปเดตผ่าน adb", Toast.LENGTH_LONG).show()
                    } else {
                        @Suppress("DEPRECATION")
                        val i = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                        // A failed start is swallowed, and the session stays waiting for the user.
                        runCatching { ctx.startActivity(i?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    }
                }
                st != PackageInstaller.STATUS_SUCCESS ->
                    Log.w("Updater", "install failed: status=$st ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
            }
            // Unregisters after any single result, so each session registers the receiver again;
            // unregistering twice throws, and that is swallowed.
            runCatching { ctx.applicationContext.unregisterReceiver(this) }
        }
    }

    /**
     * A device is "notify-only" when its screen is small and it has no bottom
     * navigation; such devices are only told that an update exists and are
     * updated over adb.
     */
    private fun notifyOnly(res: Resources): Boolean {
        val dm = res.displayMetrics
        val shortPx = minOf(dm.widthPixels, dm.heightPixels)
        val sw = res.configuration.smallestScreenWidthDp
        // Example: sw 360 with shortPx 720 is wide, sw 320 with shortPx 480 is wide by the second
        // test, and sw 320 with shortPx 320 is not, so bottom_nav decides.
        val isVeryWide = (sw >= 340 && shortPx >= 700) || (sw >= 300 && shortPx >= 400)
        return (!isVeryWide && !res.getBoolean(R.bool.bottom_nav))
    }

    /**
     * User-triggered update check. Uses the OTA info last stored in [Prefs]:
     * if it names a newer build, that release is offered again; otherwise a
     * toast says this is the newest version the server reported.
     */
    fun checkNow(act: Activity) {
        val p = Prefs(act)
        val code = p.otaCode
        val url = p.otaUrl
        // Needs both a stored build code above this one and a non-blank URL.
        if (code > BuildConfig.VERSION_CODE && url.isNotBlank()) {
            // Clears the once-per-release mark so offerHandoff shows the dialog again.
            notifiedCode = 0  // manual trigger always re-asks, ignoring prior notifications
            maybeUpdate(act, code, p.otaName.ifBlank { null }, url, force = false)
        } else {
            Toast.makeText(act, "ใช้เวอร์ชันล่าสุดเท่าที่เซิร์ฟเวอร์แจ้งมา (${BuildConfig.VERSION_NAME})", Toast.LENGTH_LONG).show()
        }
    }

    /** Offers release [latestCode] when no update flow is running and it is
     *  newer than this build. [force] and [confirmed] are currently unused. */
    fun maybeUpdate(act: Activity, latestCode: Int, latestName: String?, url: String, force: Boolean, confirmed: Boolean = false) {
        // Skipped while busy is set; DownloadAndInstall clears it when its flow ends.
        if (busy) return
        // An equal code counts as current too.
        if (latestCode <= BuildConfig.VERSION_CODE || url.isBlank()) return   // already current
        offerHandoff(act, latestCode, latestName, url)
    }

    private fun openUnknownSourcesSettings(act: Activity, di: DialogInterface, i: Int) {
        runCatching {
            act.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                       Uri.parse("package:" + act.packageName)))
        }
    }

    private fun retryConfirmed(act: Activity, latestCode: Int, latestName: String?, url: String, force: Boolean, di: DialogInterface, i: Int) {
        maybeUpdate(act, latestCode, latestName, url, force, confirmed = true)
    }

    /**
     * Dismissing an already closed dialog is skipped, and errors are swallowed.
     */
    private fun dismissQuietly(d: AlertDialog) { runCatching { if (d.isShowing) d.dismiss() } }
    private fun removeCloseCallback(close: Runnable, di: DialogInterface) { ui.removeCallbacks(close) }

    /** Shows the update dialog once per release. */
    private fun offerHandoff(act: Activity, latestCode: Int, latestName: String?, url: String) {
        // notifiedCode lives only in memory, so after a process restart the same release is
        // offered again.
        if (notifiedCode == latestCode) return
        // Marked before showing, so pressing the negative button still counts as notified.
        notifiedCode = latestCode
        // Play installs update through the Play listing; other installs
        // download the APK in the browser and install it by hand.
        val playInstall = fromPlay(act)
        AlertDialog.Builder(act)
            .setTitle("มีเวอร์ชันใหม่ ${latestName ?: latestCode}")
            .setMessage(
                if (playInstall)
                    "เปิด Google Play เพื่ออัปเดตเป็นเวอร์ชันล่าสุด"
                else
                    "ดาวน์โหลดตัวติดตั้งจากเว็บไซต์ แล้วเปิดไฟล์ที่ดาวน์โหลดเพื่อติดตั้งทับของเดิม การตั้งค่าและบัญชีเดิมยังอยู่ครบ\n\n" +
                    "ถ้าเบราว์เซอร์ถามว่าจะอนุญาตให้ติดตั้งแอปหรือไม่ ให้อนุญาต")
            .setPositiveButton(if (playInstall) "เปิด Play" else "ดาวน์โหลด") { _, _ ->
                if (playInstall) {
                    open(act, "market://details?id=" + act.packageName,
                         "https://play.google.com/store/apps/details?id=" + act.packageName)
                } else {
                    // The device owner downloads the APK and installs it silently; others open the link,
                    // with no fallback, so a URL nothing can open is dropped without notice.
                    val silent = deviceOwner(act)
                    if (silent != null) { busy = true; Thread { DownloadAndInstall(url, act, silent, null)() }.start() }
                    else open(act, url, null)
                }
            }
            .setNegativeButton("ภายหลัง", null)
            .show()
    }

    /** True iff this app was installed from Google Play. */
    private fun fromPlay(ctx: Context): Boolean = runCatching {
        val pm = ctx.packageManager
        // getInstallSourceInfo exists from API 30; it throws for an unknown package, which
        // getOrDefault turns into false.
        val installer = if (Build.VERSION.SDK_INT >= 30)
            pm.getInstallSourceInfo(ctx.packageName).installingPackageName
        else @Suppress("DEPRECATION") pm.getInstallerPackageName(ctx.packageName)
        // Sideloaded or adb installs report another installer or none, so they give false.
        installer == "com.android.vending"
    }.getOrDefault(false)

    /** Opens [primary] with a VIEW intent; if that fails, opens [fallback]
     *  when one is given. */
    private fun open(act: Activity, primary: String, fallback: String?) {
        val go = OpenUrl(act)
        // Any failure of the primary, including ActivityNotFoundException, tries the fallback; a
        // failing fallback is swallowed.
        try { go(primary) } catch (_: Throwable) { if (fallback != null) runCatching { go(fallback) } }
    }

    /** "owner" if we are the Device Owner, else null. */
    private fun deviceOwner(ctx: Context): String? {
        return try {
            val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            // Any failure, such as a missing service, reads as not owner.
            if (dpm.isDeviceOwnerApp(ctx.packageName)) "owner" else null
        } catch (_: Throwable) { null }
    }

    /** True if su can run. Blocking exec; any failure counts as false. */
    private fun hasSu(): Boolean =
        try { Runtime.getRuntime().exec(arrayOf("su", "-c", "id")).waitFor() == 0 }
        catch (_: Throwable) { false }

    /** Silent install: root `pm install` when [how] is "su", otherwise a
     *  PackageInstaller session. Returns false on failure, so the caller can
     *  fall back to the system installer. */
    internal fun installSilently(ctx: Context, apk: File, how: String): Boolean {
        // The same package and signer check guards both the root path and the session path.
        if (!isUpdateOfThisApp(ctx, apk)) {
            Log.w("Updater", "silent install ($how) skipped: apk is not a signed update of this app")
            return false
        }
        return try {
            // Any value other than "su" takes the PackageInstaller session.
            if (how == "su") {
                // -r replaces the installed app and keeps its data; waitFor blocks the calling
                // thread.
                Runtime.getRuntime().exec(arrayOf("su", "-c", "pm install -r ${apk.absolutePath}")).waitFor() == 0
            } else {
                val installer = ctx.packageManager.packageInstaller
                val params = PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                // The session id doubles as the PendingIntent request code, so each session gets
                // its own PendingIntent.
                val id = installer.createSession(params)
                // A session that fails before its commit is abandoned, so nothing stays staged.
                runCatching { installer.openSession(id).use { s ->
                    s.openWrite("pocptt", 0, apk.length()).use { out ->
                        FileInputStream(apk).use { it.copyTo(out) }
                        // Flushes the written bytes to disk before the session is committed.
                        s.fsync(out)
                    }
                    // The result comes back as an explicit (setPackage) broadcast
                    // to this app, caught by resultReceiver.
                    ctx.applicationContext.registerReceiver(
                        resultReceiver, IntentFilter(INSTALL_RESULT))
                    // From API 31 a mutability flag is required, and the installer must be able to
                    // add status extras to the intent.
                    val flags = if (Build.VERSION.SDK_INT >= 31)
                        PendingIntent.FLAG_MUTABLE else 0
                    val statusIntent = PendingIntent.getBroadcast(
                        ctx.applicationContext, id,
                        Intent(INSTALL_RESULT).setPackage(ctx.packageName), flags)
                    // commit is asynchronous; the outcome arrives later at resultReceiver.
                    s.commit(statusIntent.intentSender)
                } }.onFailure { installer.abandonSession(id) }.getOrThrow()
                // True means committed, not installed, so the caller will not fall back if the
                // install later fails.
                true
            }
        } catch (t: Throwable) {
            Log.w("Updater", "silent install ($how) failed: ${t.message}")
            false
        }
    }

    /** True when [apk] has this app's package name and is signed with this
     *  app's signing certificate (or a successor in its rotation history). */
    private fun isUpdateOfThisApp(ctx: Context, apk: File): Boolean {
        // Any exception counts as not an update.
        return runCatching {
            val pm = ctx.packageManager
            val pkg = ctx.packageName
            if (Build.VERSION.SDK_INT >= 28) {
                val archive = pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
                    ?: return false
                if (archive.packageName != pkg) return false
                val info = archive.signingInfo ?: return false
                // With several signers, rotation does not apply: every signer must be one of ours.
                if (info.hasMultipleSigners()) {
                    val certs = info.apkContentsSigners ?: return false
                    certs.isNotEmpty() && certs.all {
                        pm.hasSigningCertificate(pkg, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                    }
                } else {
                    // History includes earlier certificates of a rotation, so one match with ours
                    // is enough.
                    val certs = info.signingCertificateHistory ?: return false
                    certs.any {
                        pm.hasSigningCertificate(pkg, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                    }
                }
            } else {
                // Before API 28 there is no rotation info, so the signature sets must be equal.
                @Suppress("DEPRECATION")
                val archive = pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNATURES)
                    ?: return false
                if (archive.packageName != pkg) return false
                @Suppress("DEPRECATION")
                val theirs = archive.signatures ?: return false
                @Suppress("DEPRECATION")
                val ours = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures ?: return false
                // An empty signature array never matches.
                theirs.isNotEmpty() && theirs.toSet() == ours.toSet()
            }
        }.getOrDefault(false)
    }

    /** Directory for the downloaded APK: the app cache on API 24+, otherwise
     *  the external cache when there is one. */
    internal fun apkDir(act: Activity): File =
        if (Build.VERSION.SDK_INT >= 24) act.cacheDir
        else (act.externalCacheDir ?: act.cacheDir)

    /** Blocking download to [out]; returns the file on success, null on failure.
     *  The HTTP client is set up through [Tls12.enable]. */
    internal fun download(url: String, out: File): File? = try {
        // A new client is built on every call.
        val http = Tls12.enable(OkHttpClient.Builder()).build()
        // A non-2xx reply throws and is caught below, giving null.
        http.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (!r.isSuccessful) throw Exception("http ${r.code()}")
            r.body()!!.byteStream().use { i -> FileOutputStream(out).use { o -> i.copyTo(o) } }
        }
        out
    } catch (t: Exception) {
        Log.w("Updater", "download failed: ${t.message}")
        null
    }

    internal fun install(act: Activity, apk: File) {
        // The signer check also runs before the system installer is shown.
        if (!isUpdateOfThisApp(act, apk)) {
            Log.w("Updater", "install skipped: apk is not a signed update of this app")
            return
        }
        val i = Intent(Intent.ACTION_VIEW).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        if (Build.VERSION.SDK_INT >= 24) {
            // The authority is packageName + ".fileprovider" and must match the FileProvider
            // declaration.
            val uri = FileProvider.getUriForFile(act, act.packageName + ".fileprovider", apk)
            i.setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            // Below API 24, apkDir prefers the external cache so that the installer can read this
            // file URI.
            i.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
        }
        // A failed start is swallowed without notice.
        runCatching { act.startActivity(i) }
    }
}
