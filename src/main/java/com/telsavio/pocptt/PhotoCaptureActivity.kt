/*
 * Runs a photo viewfinder: a CameraStreamer in PHOTO mode pushes JPEG frames with a rotation, and
 * each frame is kept as the latest one and drawn at reduced size into the preview until the
 * shutter freezes it for review. A non-null capturedJpeg marks review mode, and repainting,
 * onPause, onResume and the camera-wait poll all check it. Sending saves an upright copy to
 * DCIM/Camera, then hands the original bytes plus their rotation to PttService, after a
 * group-or-command-center choice when room photos are on. startPreview always stops the previous
 * streamer first, and it runs only once CAMERA is granted.
 */
package com.telsavio.pocptt

import android.Manifest
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.telsavio.pocptt.databinding.ActivityPhotoCaptureBinding
import com.telsavio.pocptt.video.CameraStreamer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * Viewfinder-style capture: live preview → ⭕ shutter → review → send / retake.
 * Uses [CameraStreamer] in PHOTO mode and keeps the latest JPEG frame with its rotation.
 */
class PhotoCaptureActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPhotoCaptureBinding
    /**
     * Read by the camera-wait poll, which stops polling once the activity is no longer in the
     * foreground.
     */
    private var resumed = false

    private var streamer: CameraStreamer? = null
    /**
     * Volatile because these are written inside the streamer's send callback and read by the
     * shutter handler.
     */
    @Volatile private var lastJpeg: ByteArray? = null
    /**
     * Rotation in degrees, later passed to Matrix.postRotate; 0 means the frame is already
     * upright.
     */
    @Volatile private var lastRot: Int = 0
    private var capturedJpeg: ByteArray? = null   // non-null in review mode
    private var capturedRot: Int = 0

    /**
     * Passed to CameraStreamer.start as camWhich; the flip button toggles it and restarts the
     * preview.
     */
    private var which = "back"                    // "back" | "front"
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Keeps the waitForCamera loop to a single chain of posted runnables.
     */
    private var waitingForCam = false
    /**
     * Lets onRequestPermissionsResult ignore results for requests this activity did not make.
     */
    private val permRequestCode = 71

    override fun onCreate(savedInstanceState: Bundle?) {
        ScreenLock.apply(this)
        super.onCreate(savedInstanceState)
        binding = ActivityPhotoCaptureBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // keep the screen awake while framing a shot
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Hidden when no front lens is found, so which can only ever be "back".
        binding.btnFlip.visibility = if (hasFrontCamera()) View.VISIBLE else View.GONE
        binding.btnCancel.setOnClickListener { finish() }
        binding.btnFlip.setOnClickListener {
            which = if (which == "back") "front" else "back"
            startPreview()
        }
        binding.btnCapture.setOnClickListener { capture() }
        // startPreview clears capturedJpeg, which is what turns live repainting back on after a
        // retake.
        binding.btnRetake.setOnClickListener { showPreviewUi(); startPreview() }
        binding.btnSend.setOnClickListener { send() }

        // CAMERA is the must-have; the pre-Android-10 gallery save needs WRITE_EXTERNAL_STORAGE.
        // Ask for both up front.
        val need = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) need += Manifest.permission.CAMERA
        // Only below Android 10, where the gallery save writes to a public file path; from Q on,
        // the MediaStore insert is used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) need += Manifest.permission.WRITE_EXTERNAL_STORAGE

        // With nothing missing, the preview starts here; otherwise it starts from the permission
        // result callback.
        if (need.isNotEmpty()) {
            requestPermissions(need.toTypedArray(), permRequestCode)
        } else startPreview()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // CAMERA is re-checked directly instead of reading grantResults, because it may be absent
        // from the request when only storage was asked for.
        if (requestCode != permRequestCode) return
        // Only the camera is strictly required; WRITE_EXTERNAL is best-effort for the gallery.
        val cameraGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        // A storage denial is ignored, and on older devices the gallery save then fails inside its
        // own catch.
        if (cameraGranted) startPreview() else {
            Toast.makeText(this, "ต้องอนุญาตกล้องก่อนถ่ายภาพ", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    private fun startPreview() {
        stopStreamer()
        // Clearing the captured still re-enables live repainting, which is also how retake leaves
        // review mode; the last frame goes too, so the shutter waits for this stream's first.
        capturedJpeg = null; lastJpeg = null
        binding.hint.visibility = View.VISIBLE
        binding.hint.text = "กำลังเปิดกล้อง…"

        // Keep the latest frame and repaint the preview while no still is captured yet.
        streamer = CameraStreamer(
                ctx = this,
                send = { jpeg, rot -> lastJpeg = jpeg; lastRot = rot
                    // reflect the live frame in the preview until the user shoots
                    val bmp = decodeRotated(jpeg, rot, 2)
                    runOnUiThread { if (capturedJpeg == null && bmp != null) {
                        // capturedJpeg is re-checked on the main thread so a frame decoded just
                        // before the shutter cannot overwrite the frozen still. Sample 2 halves
                        // each side, e.g. 1920x1080 becomes 960x540.
                        binding.hint.visibility = View.GONE; binding.preview.setImageBitmap(bmp)
                    } }
                    true },
                onStatus = { status -> runOnUiThread {
                    binding.hint.visibility = View.VISIBLE
                    // Camera-busy statuses get a specific hint; any other status text is appended
                    // to a generic failure message.
                    binding.hint.text = if (status.contains("CAMERA_IN_USE") || status.contains("MAX_CAMERAS_IN_USE"))
                        "กล้องถูกแอปอื่นใน" + "เครื่องใช้อยู่ — ปิดแอปกล้องแล้วลองใหม่" else "เปิดกล้องไม่ได้: " + status
                } },
                routeLabel = "หน้าถ่ายภาพ",
                onUnavailable = { runOnUiThread { streamer = null
                    // Clearing streamer lets both the poll and onResume see the camera as not
                    // running; holderTag names the current holder, with a generic fallback.
                    binding.hint.visibility = View.VISIBLE
                    binding.hint.text = "กล้องถูกใช้งานโดย" + (CameraStreamer.holderTag ?: "ส่วนอื่น") + " — จะกลับมาเมื่อว่าง"
                    waitForCamera()
                } },
            )
        // Any Throwable from start is swallowed, so the opening hint remains until a callback
        // replaces it.
        try { streamer?.start(camWhich = which, mode = CameraStreamer.Mode.PHOTO) }
        catch (_: Throwable) { }
    }

    private fun capture() {
        // The shutter takes the most recent streamed frame rather than a new exposure; right after
        // startPreview there is none, so it shows a toast.
        val jpeg = lastJpeg
        if (jpeg == null) { Toast.makeText(this, "ยังไม่มีภาพจากกล้อง", Toast.LENGTH_SHORT).show(); return }
        capturedJpeg = jpeg; capturedRot = lastRot
        // Stopped after copying the frame so no later frame can replace lastJpeg during review.
        stopStreamer()
        // Sample 1 decodes the still at full resolution for review.
        binding.preview.setImageBitmap(decodeRotated(jpeg, capturedRot, 1))
        showReviewUi()
    }

    private fun send() {
        // Does nothing unless a still has been captured.
        val jpeg = capturedJpeg ?: return

        // When room photos are enabled, let the user pick the whole group or the command center only.
        if (PttService.instance?.photoToRoom == true) {
            // Item 0 sends to the whole room and item 1 to the command center only; cancelling the
            // dialog finishes without saving or sending.
            AlertDialog.Builder(this)
                .setTitle("ส่งภาพนี้ให้ใคร")
                .setItems(arrayOf("👥 ทั้งกลุ่ม (คนในห้องเห็นด้วย)", "🏢 ศูนย์สั่งการเท่านั้น")) { _, idx ->
                    deliver(jpeg, toRoom = (idx == 0))
                }
                .setOnCancelListener { finish() }
                .show()
            return
        }
        deliver(jpeg, toRoom = false)
    }

    private fun deliver(jpeg: ByteArray, toRoom: Boolean) {
        // The gallery copy is saved before sending and gets the rotation applied; the service
        // receives the original bytes together with capturedRot.
        saveToCameraFolder(jpeg, capturedRot)          // keep a copy in the phone Gallery
        val svc = PttService.instance
        // With no service instance nothing is sent, but the photo is still saved and the toast
        // says so.
        svc?.sendCapturedPhoto(jpeg, capturedRot, toRoom = toRoom)
        Toast.makeText(this,
            if (svc == null) "ส่งภาพไม่ได้ (บริการไม่ทำงาน) — บันทึกลงแกลเลอรีแล้ว"
            else if (toRoom) "ส่งเข้ากลุ่มและบันทึกลงแกลเลอรีแล้ว" else "ส่งภาพและบันทึกลงแกลเลอรีแล้ว",
            Toast.LENGTH_SHORT).show()
        finish()
    }

    // ── UI states ──
    private fun showPreviewUi() {
        binding.previewBar.visibility = View.VISIBLE
        binding.reviewBar.visibility = View.GONE
    }
    private fun showReviewUi() {
        binding.previewBar.visibility = View.GONE
        binding.reviewBar.visibility = View.VISIBLE
    }

    private fun stopStreamer() {
        // Errors from stop are swallowed, and streamer is nulled anyway so later checks treat the
        // camera as released.
        try { streamer?.stop() } catch (_: Throwable) {}
        streamer = null
    }

    /** Camera is held elsewhere → poll every second and restart the preview once it frees. */
    private fun waitForCamera() {
        if (waitingForCam) return
        waitingForCam = true
        ui.postDelayed(object : Runnable {
            override fun run() {
                // Polling stops when the activity is finishing or paused, a streamer is already
                // running, or a still is being reviewed.
                if (isFinishing || !resumed || streamer != null || capturedJpeg != null) { waitingForCam = false; return }
                // A null holderTag counts as the camera being free.
                if (CameraStreamer.holderTag == null) { waitingForCam = false; startPreview(); return }
                ui.postDelayed(this, 1000L)
            }
        }, 1000L)
    }

    override fun onPause() { super.onPause(); resumed = false
        // In review mode the streamer was already stopped by capture, and skipping stopStreamer
        // keeps the captured still.
        if (capturedJpeg == null) stopStreamer() }   // free the camera unless reviewing
    override fun onResume() { super.onResume(); resumed = true
        // On first launch onCreate has already started a streamer, so this skips; it restarts only
        // after a pause released the camera.
        if (capturedJpeg == null && streamer == null &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED) startPreview()
    }
    /**
     * Removes any pending poll runnable so it cannot call startPreview after destroy.
     */
    override fun onDestroy() { super.onDestroy(); ui.removeCallbacksAndMessages(null); stopStreamer() }

    // ── helpers ──
    private fun decodeRotated(jpeg: ByteArray, rot: Int, sample: Int): Bitmap? {
        // BitmapFactory treats inSampleSize as a power of two, so 2 halves width and height and 1
        // keeps full size.
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        // A decode error or a null result returns null; the preview then skips the frame and the
        // gallery save falls back to the original bytes.
        val src = try { BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, opts) } catch (_: Throwable) { null } ?: return null
        if (rot == 0) return src
        val m = Matrix().apply { postRotate(rot.toFloat()) }
        // Filtered rotation into a new bitmap; if that fails, the unrotated bitmap is returned.
        return try { Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true) } catch (_: Throwable) { src }
    }

    /** Save an upright JPEG copy to the system Gallery (DCIM/Camera) so the user also
     *  has it in their phone album. */
    private fun saveToCameraFolder(jpeg: ByteArray, rot: Int) {
        // rotate upright then re-encode for saving
        val upright = if (rot != 0) {
            val bmp = decodeRotated(jpeg, rot, 1)
            if (bmp != null) {
                // The upright bitmap is re-encoded at quality 90, so the saved bytes differ from
                // the sent bytes whenever rot is not 0.
                val os = ByteArrayOutputStream(); bmp.compress(Bitmap.CompressFormat.JPEG, 90, os); os.toByteArray()
            } else jpeg
        } else jpeg
        // The app name has its spaces removed and the current millis appended, e.g. "My App" and
        // 123 give MyApp_123.jpg.
        val name = "${getString(R.string.app_name).replace(" ", "")}_${System.currentTimeMillis()}.jpg"
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val cv = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, name)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera")
                }
                // If MediaStore returns no row, the method returns silently with no toast.
                val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv) ?: return
                contentResolver.openOutputStream(uri)?.use { it.write(upright) }
            } else {
                // Older devices write straight into the public DCIM/Camera folder, then scanFile
                // makes the new file show up in the gallery.
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
                dir.mkdirs()
                val f = File(dir, name)
                FileOutputStream(f).use { it.write(upright) }
                MediaScannerConnection.scanFile(this, arrayOf(f.absolutePath), arrayOf("image/jpeg"), null)
            }
        } catch (e: Exception) {
            // Every save error is only logged and shown in a toast, so delivery still goes ahead.
            Log.w("PhotoCapture", "gallery save failed: $e")
            Toast.makeText(this, "ส่งภาพแล้ว (บันทึกแกลเลอรีไม่ได้)", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * True when any camera reports a front-facing lens; any error gives false, which hides the
     * flip button.
     */
    private fun hasFrontCamera(): Boolean = try {
        val mgr = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        mgr.cameraIdList.any { id ->
            mgr.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_FRONT
        }
    } catch (_: Throwable) { false }
}
