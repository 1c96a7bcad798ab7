package com.telsavio.pocptt

/**
 * Rows of the "เสียงท้ายคีย์" page: when the beep sounds, its tone and
 * its volume.
 */
internal class RogerBeepRows(
    private val activity: AdvancedSettingsActivity,
) : (RowList) -> Unit {
    /**
     * Every editor is handed this same RowList, rb, so an edit can re-render this page's rows.
     */
    override fun invoke(rb: RowList) {
        rb.row(
            "จังหวะที่ให้ดัง", RogerBeepModeDetailSummary(activity),
            hint = activity.getString(R.string.roger_beep_hint),
            editor = RogerBeepModeChoice(activity, rb),
        )
        rb.row("โทนเสียง", RogerBeepToneSummary(activity), editor = RogerBeepToneChoice(activity, rb))
        rb.row("ความดัง", RogerBeepVolSummary(activity), editor = RogerBeepVolSlider(activity, rb))
    }
}
