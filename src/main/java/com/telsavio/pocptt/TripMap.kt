package com.telsavio.pocptt

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.MotionEvent
import java.io.File
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Map of self, group members and heard talkers.
 * Tiles are OpenStreetMap, cached on the device.
 */
class TripMap(ctx: Context, private val map: MapView) {

    private val members = HashMap<String, Marker>()
    private var selfMarker: Marker? = null
    private var followEnabled = true

    // Last known position of each talker that was heard.
    // key = talker id, value = [lat, lon, elapsedRealtime ms when last heard]
    private val heard = HashMap<String, DoubleArray>()

    init {
        Configuration.getInstance().apply {
            // The values below are set after load, so they override anything stored in the
            // preferences.
            load(ctx.applicationContext, ctx.getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
            // Use the app package as the tile User-Agent.
            userAgentValue = ctx.packageName
            // External storage can be unavailable (null), so this falls back to internal files.
            val base = ctx.getExternalFilesDir(null) ?: ctx.filesDir
            osmdroidBasePath = base
            osmdroidTileCache = File(base, "osmdroid-tiles").apply { mkdirs() }
        }
        map.setTileSource(TileSourceFactory.MAPNIK)
        map.setMultiTouchControls(true)
        map.setUseDataConnection(true)
        map.setTilesScaledToDpi(true)
        map.minZoomLevel = 3.0
        map.maxZoomLevel = 19.0
        map.controller.setZoom(14.0)

        // Dragging or a second finger suspends auto-follow; recenter() turns it back on.
        map.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                // Taps and single-finger ACTION_DOWN keep follow on. Returning false lets MapView
                // still handle the gesture.
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_DOWN ->
                    followEnabled = false
            }; false
        }
    }

    /**
     * @param positions group members with a fix → (lat,lon[,elapsedRealtime ms])
     * @param self      our own (lat,lon)
     * @param talker    current talker id, or null
     * @param selfKey   our own id; when it is in [positions], self is drawn there
     *        and the separate self marker is removed
     * @param talkerPos the talker's (lat,lon), if known
     * @param talkerHasPos whether [talkerPos] is a valid position of the talker
     */
    fun update(
        positions: Map<String, DoubleArray>,
        self: DoubleArray?,
        talker: String?,
        selfKey: String? = null,
        talkerPos: DoubleArray? = null,
        talkerHasPos: Boolean = false
    ) {
        val nowE = SystemClock.elapsedRealtime()

        // Remember where each talker was last heard.
        if (talker != null && talkerHasPos && talkerPos != null && talkerPos.size >= 2) {
            // The time is stored on the elapsedRealtime clock, so wall-clock changes do not affect
            // expiry or staleness.
            heard[talker] = doubleArrayOf(talkerPos[0], talkerPos[1], nowE.toDouble())
        }
        // Heard entries older than an hour are dropped.
        heard.entries.removeAll { nowE - it.value[2].toLong() > HEARD_KEEP_MS }

        // Markers for everyone in [positions].
        val seen = HashSet<String>()
        for ((user, ll) in positions) {
            if (ll.size < 2) continue
            seen.add(user)
            val mark = members.getOrPut(user) {
                Marker(map).apply { setAnchor(0.5f, 0.5f); map.overlays.add(this) }
            }
            mark.position = GeoPoint(ll[0], ll[1]); mark.title = user
            // The timestamp is optional; without it a marker never turns stale. For example, a fix
            // 400000 ms old is past the 300000 ms limit and greys out.
            val stale = ll.size >= 3 && nowE - ll[2].toLong() > FRESH_MS
            mark.icon = dot(colorFor(user, selfKey, talker, stale))
        }
        // Heard talkers without a [positions] entry keep a marker at their last heard position.
        for ((user, hh) in heard) {
            // A user with a valid [positions] entry was already drawn above, so that fix takes
            // priority over the heard position.
            if (user in seen) continue
            seen.add(user)
            val mark = members.getOrPut(user) {
                Marker(map).apply { setAnchor(0.5f, 0.5f); map.overlays.add(this) }
            }
            mark.position = GeoPoint(hh[0], hh[1]); mark.title = user
            val stale = nowE - hh[2].toLong() > FRESH_MS
            mark.icon = dot(colorFor(user, selfKey, talker, stale))
        }
        // Drop markers no longer backed by [positions] or [heard].
        for (user in members.keys.filter { it !in seen }) {
            // filter copies the keys first, so removing from [members] does not disturb the loop.
            members.remove(user)?.let { map.overlays.remove(it) }
        }

        // The separate "self" dot is ONLY drawn when self is NOT already in the
        // [positions] roster. Otherwise self is already drawn as a member above.
        val selfInRoster = selfKey != null && positions.containsKey(selfKey)
        // When self is null and not in the roster, neither branch runs and an existing self marker
        // stays where it was.
        if (!selfInRoster && self != null && self.size >= 2) {
            val me = selfMarker
                ?: Marker(map).apply { setAnchor(0.5f, 0.5f); title = "\u0e09\u0e31\u0e19"; map.overlays.add(this) }
                    .also { selfMarker = it }
            me.position = GeoPoint(self[0], self[1])
            me.icon = dot(COLOR_SELF)
        } else if (selfInRoster) {
            // Self is shown as a member now; remove the separate self marker.
            selfMarker?.let { map.overlays.remove(it) }
            selfMarker = null
        }
        map.invalidate()
    }

    /**
     * Branch order sets precedence: a user who is both self and talker gets the self colour, and
     * staleness only greys out plain members.
     */
    private fun colorFor(user: String, selfKey: String?, talker: String?, stale: Boolean): Int = when (user) {
        selfKey          -> COLOR_SELF
        talker           -> COLOR_TALKER
        else             -> if (stale) COLOR_STALE else COLOR_MEMBER
    }

    /** Round marker icons, cached per colour. */
    private val dotCache = HashMap<Int, Drawable>()
    /**
     * The cache is keyed by colour only, so markers of the same colour share one Drawable. Density
     * is read once, when each colour's first icon is built.
     */
    private fun dot(color: Int): Drawable = dotCache.getOrPut(color) {
        val d = map.context.resources.displayMetrics.density
        // For example, density 2.0 gives 36 px, with a floor of 12 px.
        val s = (18 * d).toInt().coerceAtLeast(12)
        Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888).also { bmp ->
            val c = Canvas(bmp); val p = Paint(Paint.ANTI_ALIAS_FLAG)
            val r = s / 2f
            p.color = 0xFFFFFFFF.toInt(); c.drawCircle(r, r, r, p)
            // The inner disc is 2 dp smaller than the outer one, which leaves a white ring. At
            // density 2.0 that is radius 18 outside and 14 inside.
            p.color = color;               c.drawCircle(r, r, r - 2 * d, p)
        }.let { android.graphics.drawable.BitmapDrawable(map.context.resources, it) }
    }

    private fun fitBoth(talker: DoubleArray?, self: DoubleArray?) {
        val pts = ArrayList<GeoPoint>()
        if (talker != null && talker.size >= 2) pts.add(GeoPoint(talker[0], talker[1]))
        if (self != null && self.size >= 2) pts.add(GeoPoint(self[0], self[1]))
        when {
            // This is posted so it runs after pending layout. The border padding is 72 pixels, at
            // most a quarter of the map: past half its size osmdroid's zoom is NaN and it hangs.
            pts.size >= 2 -> map.post { map.zoomToBoundingBox(BoundingBox.fromGeoPoints(pts), true, minOf(72, map.width / 4, map.height / 4)) }
            // With only one point there is no box to fit, so a fixed zoom is used.
            pts.size == 1 -> { map.controller.setZoom(16.0); map.controller.animateTo(pts[0]) }
        }
    }

    /** Re-fits only while auto-follow is on. */
    fun follow(talker: DoubleArray?, self: DoubleArray?) {
        if (followEnabled) fitBoth(talker, self)
    }

    /** Re-enables auto-follow and fits both points. */
    fun recenter(talker: DoubleArray?, self: DoubleArray?) {
        followEnabled = true
        fitBoth(talker, self)
    }

    /** Initial view placement (centres, no fit/zoom). */
    fun centerInitial(self: DoubleArray?, talker: DoubleArray?) {
        val p = when {
            // The talker is preferred over self. If neither has two values, the view is left
            // unchanged.
            talker != null && talker.size >= 2 -> talker
            self != null && self.size >= 2 -> self
            else -> return
        }
        map.controller.setCenter(GeoPoint(p[0], p[1]))
    }

    fun onResume() = map.onResume()
    fun onPause() = map.onPause()

    companion object {
        private const val COLOR_MEMBER = 0xFF5B9BD5.toInt()
        private const val COLOR_SELF = 0xFF2ECC71.toInt()
        private const val COLOR_STALE = 0xFF9AA0A6.toInt()
        private const val COLOR_TALKER = 0xFFF5333F.toInt()
        private const val FRESH_MS = 5 * 60 * 1000L      // older than 5 min = stale
        private const val HEARD_KEEP_MS = 60 * 60 * 1000L // drop heard entry after 1h
    }
}
