/*
 * Turns vendor-specific Bluetooth headset AT events into push-to-talk callbacks, and routes the
 * microphone through SCO while transmitting. start() resets audio routing to normal, registers two
 * broadcast receivers, and queries the headset profile proxy once for the initial connection
 * state. stop() turns SCO off and unregisters both receivers. The volatile connected flag is
 * written by the profile callback and both receivers, and startTxMic reads it and refuses to open
 * SCO while it is false. start should run before startTxMic, and each startTxMic should be paired
 * with stopTxMic.
 */
package com.telsavio.pocptt.bt

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothAssignedNumbers
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import android.util.Log

/**
 * Bluetooth headset:
 *  - PTT  : in-band vendor AT from the BT mic "PTT" button:
 *      +XEVENT TALK,<n>
 *      TALK,1 = down (transmit), anything else = up (stop).
 *  - TX   : SCO (HFP out) — best effort.
 *
 * Registered as a *dynamic* receiver.
 */
class BtHeadset(private val ctx: Context, private val onPtt: (Boolean) -> Unit) {

    private val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    @Volatile private var connected = false

    /**
     * From API 33 on, registration needs an explicit export flag; exported lets broadcasts from
     * the system Bluetooth stack reach the receiver. A failure is only logged, so start still goes
     * on to register the remaining receivers.
     */
    private fun reg(rx: BroadcastReceiver, f: IntentFilter, what: String) {
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                ctx.registerReceiver(rx, f, Context.RECEIVER_EXPORTED)
            else ctx.registerReceiver(rx, f)
            Log.i(TAG, "registered $what")
        }.onFailure { Log.w(TAG, "register $what FAILED: $it") }
    }

    fun start() {
        // Clear any stale SCO.
        runCatching {
            if (am.isBluetoothScoOn) am.isBluetoothScoOn = false
            am.stopBluetoothSco()
            // stay in MODE_NORMAL; IN_COMMUNICATION is only used around an actual TX
            if (am.mode != AudioManager.MODE_NORMAL) {
                Log.i(TAG, "clearing audio mode -> NORMAL")
                am.mode = AudioManager.MODE_NORMAL
            }
        }

        // Only vendor events tagged with one of the two listed company-ID categories match this
        // filter, so AT commands from other vendors never reach pttRx.
        reg(pttRx, IntentFilter(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT).apply {
            for (id in intArrayOf(BluetoothAssignedNumbers.PLANTRONICS,
                                  BluetoothAssignedNumbers.APPLE))
                addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + "." + id)
        }, "vendor-AT (PTT button)")

        reg(connRx, IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED),
            "headset connect")

        runCatching {
            BluetoothAdapter.getDefaultAdapter()?.getProfileProxy(
                ctx, object : BluetoothProfile.ServiceListener {
                    override fun onServiceConnected(p: Int, pr: BluetoothProfile) {
                        val devs = runCatching { pr.connectedDevices }
                            .onFailure { Log.w(TAG, "connectedDevices failed (permission?): $it") }
                            .getOrNull()
                        // A null result (the query threw, for example on a missing permission) and
                        // an empty list both give false.
                        connected = !devs.isNullOrEmpty()
                        Log.i(TAG, "initial headset connected=$connected")
                        // The proxy is closed at once because only this initial snapshot is
                        // needed; later changes arrive through connRx.
                        runCatching { BluetoothAdapter.getDefaultAdapter()?.closeProfileProxy(BluetoothProfile.HEADSET, pr) }
                    }
                    override fun onServiceDisconnected(p: Int) {}
                }, BluetoothProfile.HEADSET)
        }
    }

    fun stop() {
        stopTxMic()
        // Each unregister has its own runCatching, so a receiver that was never registered does
        // not stop the other from being removed.
        listOf(pttRx, connRx).forEach { runCatching { ctx.unregisterReceiver(it) } }
    }

    // ---- TX mic via SCO ----
    fun startTxMic(): Boolean {
        if (!connected) return false
        if (!am.isBluetoothScoAvailableOffCall) { Log.w(TAG, "SCO not available off-call"); return false }
        // Communication mode is set before SCO is started, and true comes back only if none of the
        // three calls threw.
        return runCatching {
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            am.startBluetoothSco()
            am.isBluetoothScoOn = true
            Log.i(TAG, "TX mic: SCO on"); true
        }.onFailure { Log.w(TAG, "startTxMic failed: $it") }.getOrDefault(false)
    }

    /**
     * Runs without checking any state, so stop() and a disconnect event can call it even when SCO
     * was never started.
     */
    fun stopTxMic() {
        runCatching {
            am.isBluetoothScoOn = false
            am.stopBluetoothSco()
            am.mode = AudioManager.MODE_NORMAL   // back to A2DP immediately
        }
        Log.i(TAG, "TX mic: SCO off (A2DP back)")
    }

    // PTT arrives as vendor-AT  +XEVENT TALK,<n>
    private val pttRx = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            if (i == null) return
            if (i.action == BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT) {
                val cmd = i.getStringExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD)
                val args = i.getSerializableExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS) as? Array<*>
                Log.i(TAG, "vendor AT: $cmd ${args?.joinToString(",")}")
                // Example: cmd "+XEVENT" with args ["TALK", 1] gives down = true; ["TALK", "0"]
                // gives false; ["TALK", "x"] does not parse, so the handler returns without
                // calling onPtt.
                if (cmd != "+XEVENT" || args == null || args.size < 2) return
                if (args[0]?.toString() != "TALK") return
                val down = when (val v = args[1]) {
                    is Number -> v.toInt()
                    else -> v?.toString()?.trim()?.toIntOrNull() ?: return
                } == 1
                // A PTT event shows that a headset is present, so connected is set even if the
                // initial proxy query failed.
                connected = true
                Log.i(TAG, "BT PTT ${if (down) "down" else "up"}")
                onPtt(down)
            }
        }
    }
    private val connRx = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            // A null intent or a missing extra becomes -1, which matches neither branch;
            // in-between states such as connecting are ignored too.
            when (i?.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)
                ?: -1) {
                BluetoothProfile.STATE_CONNECTED -> { connected = true;  Log.i(TAG, "headset connected") }
                BluetoothProfile.STATE_DISCONNECTED -> { connected = false; Log.i(TAG, "headset disconnected"); stopTxMic() }
            }
        }
    }
    private companion object { const val TAG = "BtHeadset" }
}
