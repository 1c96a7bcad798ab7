/*
 * Shows the other person's video in a private call, plus an optional small window with your own
 * camera, and gives buttons to turn your camera on or off, to show or hide that window, and to
 * hang up. onCreate hands PttService two callbacks: one for the other person's frames and one for
 * your own JPEG frames. Both post their drawing to the main thread, and onDestroy removes them
 * again. While the page is in the foreground, a once-a-second tick reads the service's state and
 * the shared lastFrameAt value. It closes the page when the call ends, clears the picture when the
 * other person stops their camera, and shows a waiting or stale-video notice.
 */
package com.telsavio.pocptt

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.telsavio.pocptt.databinding.ActivityPrivateVideoBinding

/** 摄像头对话页：显示对方画面；「开摄像头」→ 开/停本机摄像头；「停/挂断」→ 停自己的摄像头并关闭本页。
 *  对话断了，或对方停了摄像头而自己也没开，就自动关闭。 */
class PrivateVideoActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPrivateVideoBinding
    private lateinit var prefs: Prefs
    /**
     * Clock time of the last frame from the other person; 0 means no frame has arrived since they
     * last started their camera. draw sets it, and tick resets it.
     */
    private var lastFrameAt = 0L

    // 轮询：每秒检查对话是否还在、对方是否停了摄像头，并刷新状态提示。
    private val ui = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            val s = PttService.instance
            // Also closes when the service itself is gone, because the safe call makes the whole
            // test null.
            if (s?.pcPeer == null) { finish(); return }
            // Needing lastFrameAt to be non-zero makes this branch run once per stop, since the
            // branch resets it to 0.
            if (!s.pcPeerCamOn && lastFrameAt != 0L) {   // 对方停了摄像头：清掉画面
                lastFrameAt = 0L; binding.peerView.setImageDrawable(null)
                if (!s.pcCamOn) { Toast.makeText(this@PrivateVideoActivity, R.string.pv_peer_stopped, Toast.LENGTH_SHORT).show(); finish(); return }
                // 自拍还开着：别回，留这等对方重开
            }
            // Whole seconds since the last frame, or -1 when there is none. Example: a frame 7300
            // ms old gives 7, which is more than 5, so the stale notice shows 7.
            val age = if (lastFrameAt == 0L) -1L else (SystemClock.elapsedRealtime() - lastFrameAt) / 1000
            renderPip()
            binding.status.visibility = when {
                lastFrameAt == 0L -> { binding.status.setText(if (s.pcPeerCamOn) R.string.pv_waiting else R.string.pv_none); View.VISIBLE }
                age > 5 -> { binding.status.text = getString(R.string.pv_stale, age); View.VISIBLE }
                else -> View.GONE
            }
            // Schedules itself again; onPause removes it, so polling runs only while the page is
            // resumed.
            ui.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ScreenLock.apply(this)
        super.onCreate(savedInstanceState)
        binding = ActivityPrivateVideoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.pv_title)
        prefs = Prefs(this)
        // 屏幕常亮
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Empty when there is no peer, not the text "null".
        binding.who.text = PttService.instance?.pcPeer.orEmpty()
        binding.hangUp.setOnClickListener {      // 停自己的摄像头（如开着）并关闭本页
            // Calls pcCam(false) only when the camera is on, so hanging up never toggles a stopped
            // camera.
            PttService.instance?.let { if (it.pcCamOn) it.pcCam(false) }
            finish()
        }
        binding.myCam.setOnClickListener {   // 开/停自己的摄像头
            val s = PttService.instance ?: return@setOnClickListener
            s.pcCam(!s.pcCamOn)
            // Updates both button labels and, through renderPip, the self window, whose visibility
            // depends on the camera being live.
            renderMyCam()
        }
        binding.pip.setOnClickListener {     // 切换 PiP（自拍小窗）开关
            prefs.pcPip = !prefs.pcPip
            renderPip()
        }
        renderMyCam(); renderPip()
        // 对方的视频帧，切回主线程画出来
        PttService.instance?.pcVideoSink = { bmp, rot -> ui.post { draw(bmp, rot) } }
        // 本机摄像头的 JPEG 帧：解码后画到自拍窗
        PttService.instance?.pcSelfSink = { jpeg, rot ->
            val bmp = runCatching { android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) }.getOrNull()
            if (bmp != null) ui.post { drawSelf(bmp, rot) }
        }
    }

    private fun renderMyCam() {
        val live = PttService.instance?.pcCamOn == true
        binding.myCam.setText(if (live) R.string.pv_cam_off else R.string.pv_cam_on)
        binding.hangUp.setText(if (live) R.string.pv_stop_send else R.string.pv_hangup)
        renderPip()
    }

    /** 自拍窗 = PiP 开 + 自己正在发摄像头。 */
    private fun renderPip() {
        val want = prefs.pcPip
        val live = PttService.instance?.pcCamOn == true
        binding.pip.setText(if (want) R.string.pv_pip_on else R.string.pv_pip_off)
        binding.selfView.visibility = if (want && live) View.VISIBLE else View.GONE
    }

    // rot：画面需要旋转的角度；转不了就按原图显示。
    private fun drawSelf(bmp: android.graphics.Bitmap, rot: Int) {
        // Frames that arrive while the window is hidden are thrown away instead of being drawn
        // unseen.
        if (binding.selfView.visibility != View.VISIBLE) return   // 窗没开就不画
        val out = if (rot == 0) bmp else runCatching {
            val m = android.graphics.Matrix().apply { postRotate(rot.toFloat()) }
            // Example: rot 90 turns a 640x480 frame into 480x640. If rotating throws, the
            // unrotated frame is shown.
            android.graphics.Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        }.getOrDefault(bmp)
        binding.selfView.setImageBitmap(out)
    }

    private fun draw(bmp: android.graphics.Bitmap, rot: Int) {
        lastFrameAt = SystemClock.elapsedRealtime()
        // Hides the notice at once instead of waiting up to a second for tick.
        binding.status.visibility = View.GONE
        val out = if (rot == 0) bmp else runCatching {
            val m = android.graphics.Matrix().apply { postRotate(rot.toFloat()) }
            android.graphics.Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        }.getOrDefault(bmp)
        binding.peerView.setImageBitmap(out)
    }

    /**
     * Posts tick right away, so the status is correct as soon as the page appears.
     */
    override fun onResume() { super.onResume(); ui.post(tick) }
    override fun onPause() { super.onPause(); ui.removeCallbacks(tick) }
    override fun onDestroy() {
        // Removes the callbacks so the service stops posting frames into a destroyed page.
        PttService.instance?.pcVideoSink = null
        PttService.instance?.pcSelfSink = null
        super.onDestroy()
    }
}
