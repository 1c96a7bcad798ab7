package com.telsavio.pocptt

import android.app.Activity
import android.content.Intent
import android.net.Uri

/** Opens [url] with an implicit VIEW intent in a new task. */
internal class OpenUrl(private val act: Activity) : (String) -> Unit {
    /**
     * Start failures propagate to the caller, and Updater.open relies on that for its fallback.
     */
    override fun invoke(url: String) {
        act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
    }
}
