package com.telsavio.pocptt

/**
 * Prompts for the screen write permission only when ScreenTimeout.canWrite returns false.
 */
internal class ScreenWritePermCheck(private val activity: AdvancedSettingsActivity) : () -> Unit {
    override fun invoke() { if (!ScreenTimeout.canWrite(activity)) activity.promptScreenWritePerm() }
}
