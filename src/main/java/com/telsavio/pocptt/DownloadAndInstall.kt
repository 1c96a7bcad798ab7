/*
 * Downloads an update APK, then on the UI thread closes the optional dialog, clears the busy flag
 * and installs the file, either silently or through the system installer.
 */
package com.telsavio.pocptt

import android.app.Activity
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import java.io.File

/** Downloads the update APK, then installs it on the UI thread. */
internal class DownloadAndInstall(
    private val url: String,
    private val act: Activity,
    private val silent: String?,
    private val dlg: AlertDialog?,
) : () -> Unit {
    override fun invoke() {
        // Blocks until the download ends, so this runs on a worker thread; the fixed name
        // overwrites any earlier download.
        val updateFile = Updater.download(url, File(Updater.apkDir(act), "update.apk"))
        act.runOnUiThread {
            runCatching { dlg?.dismiss() }
            // Cleared here, after the work is done, so another update flow can start.
            Updater.busy = false
            when {
                updateFile == null -> Toast.makeText(act, "update download failed", Toast.LENGTH_LONG).show()
                // no silent-install method: use the system installer
                silent == null -> Updater.install(act, updateFile)
                else -> if (!Updater.installSilently(act, updateFile, silent)) Updater.install(act, updateFile)
            }
        }
    }
}
