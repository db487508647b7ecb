/*
 * Lets the user pick a connection type. The Bluetooth choice logs an analytics event and opens
 * SplashActivity. When App.withoutCheckOtgConnected is set, the KD choice goes straight to
 * OtgActivity. Otherwise it opens the USB device, blocks touch, shows a progress bar and starts a
 * 5-second timeout, then waits for local broadcasts that the receiver registered in onResume
 * handles. An attach status cancels the timeout and asks for the device version, and the version
 * reply decides whether OtgActivity opens. timer and mUsbManager are shared between onKdSelected
 * and the receiver, and timer is set only after mUsbManager, so an initialized timer implies an
 * initialized mUsbManager.
 */
package it.bradavel.mysilcaremote.activity.choose_device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import it.bradavel.mysilcaremote.R
import it.bradavel.mysilcaremote.activity.App
import it.bradavel.mysilcaremote.activity.SplashActivity
import it.bradavel.mysilcaremote.databinding.ChooseDeviceActivityBinding
import it.bradavel.mysilcaremote.otg.OtgActivity
import it.bradavel.mysilcaremote.otg.UsbManager
import it.bradavel.mysilcaremote.utils.blockTouchScreen
import it.bradavel.mysilcaremote.utils.enableTouchScreen
import java.util.Timer
import java.util.TimerTask
import org.jetbrains.anko.startActivity

/**
 * Acts as the binding's handler, so the layout's click expressions call onKdSelected and
 * onBluetoothSelected.
 */
class ChooseDeviceTypeActivity : AppCompatActivity(), HandlerIntent {

    /**
     * Reads mUsbManager, which is set only in onKdSelected; reading this before then throws
     * UninitializedPropertyAccessException.
     */
    val isConnected: Boolean
        get() = mUsbManager.mUsbController.isConnected()
    private lateinit var binding: ChooseDeviceActivityBinding
    lateinit var timer : Timer
    private lateinit var mUsbManager: UsbManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.choose_device_activity)
        binding = DataBindingUtil.setContentView(this, R.layout.choose_device_activity)
        binding.lifecycleOwner = this
        // Layout click expressions reach this activity through binding.handler.
        binding.handler = this
    }

    /**
     * Logs a Type_connection event with type "SRP" before opening SplashActivity.
     */
    override fun onBluetoothSelected() {
        Bundle().let {
            it.putString("type", "SRP")
            App.getInstance().trackAnalyticsFirebaseEvent(this, "Type_connection", it)
        }
        startActivity<SplashActivity>()
    }

    override fun onKdSelected() {

        if (!App.withoutCheckOtgConnected) {
            window.blockTouchScreen()
            // The !! throws NullPointerException if no UsbManager instance exists, and touch stays
            // blocked in that case.
            mUsbManager = UsbManager.getInstance!!

            if (mUsbManager.mUsbController.findKDUsbDevice()) {
                mUsbManager.mUsbController.OpenKDUsbDevice()
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
                // If no attach broadcast cancels this within 5000 ms, an error is shown;
                // runOnUiThread is needed because TimerTask runs on the timer's own thread, which
                // the task ends.
                timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        // Cancelling from inside the task lets this run finish and then ends the
                        // timer thread, so the timeout fires at most once.
                        timer.cancel()
                        this@ChooseDeviceTypeActivity.runOnUiThread(object : Runnable {
                            override fun run() {
                                Toast.makeText(
                                    this@ChooseDeviceTypeActivity,
                                    getString(R.string.mess_error_connect_to_device),
                                    Toast.LENGTH_LONG
                                ).show()
                                // Undoes the blockTouchScreen from onKdSelected so that the user
                                // can try again.
                                window.enableTouchScreen()
                                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                            }
                        })
                    }
                }, 5000)
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.mess_connect_device),
                    Toast.LENGTH_LONG
                ).show()
                // If no device was found, touch is re-enabled right away and no timer is created.
                window.enableTouchScreen()

            }
        }  else {
            Bundle().let {
                it.putString("type", "KD")
                App.getInstance().trackAnalyticsFirebaseEvent(this, "Type_connection", it)
            }
            startActivity<OtgActivity>()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a pending timeout so that its task cannot touch views after destruction.
        if (::timer.isInitialized) timer.cancel()
    }

    override fun onPause() {
        super.onPause()
        if (!App.withoutCheckOtgConnected) {
            // Unregisters under the same flag check used for registration in onResume, so the
            // receiver is only unregistered when it was registered.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver)
        }
    }

    override fun onResume() {
        super.onResume()
        if (!App.withoutCheckOtgConnected) {
            val intentFilter = IntentFilter()
            // Only these two actions reach the receiver, and only while the activity is resumed.
            intentFilter.addAction("it.bradavel.mysilcaremote.OTG_CHANGE_STATUS")
            intentFilter.addAction("it.bradavel.mysilcaremote.OTG_ACTION_DEVICE_PARAMETERS")
            LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter)
        }
    }

    private val mBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            var action = intent.getAction()
            // Returns on a missing or whitespace-only action before any branch runs.
            if (action == null || action.trim { it <= ' ' } == "")
                return

            when (action) {
                "it.bradavel.mysilcaremote.OTG_CHANGE_STATUS" -> {
                    // A missing extra defaults to 2, which lands in the detached branch.
                    val status = intent.getIntExtra(
                        "EXTRA_OTG_STATUS",
                        2
                    )

                    when (status) {
                        // detached
                        2, 7 -> {
                            // Ends any pending timeout and restores touch and the progress bar.
                            if (::timer.isInitialized) timer.cancel()
                            window.enableTouchScreen()
                            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                            Toast.makeText(
                                this@ChooseDeviceTypeActivity,
                                R.string.label_device_detached,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        // attached
                        1 -> {
                            // Attach cancels the pending timeout before the version request, so
                            // the error toast does not follow a successful attach. Before a KD tap
                            // there is no timeout and nothing to ask, so the status is ignored.
                            if (::timer.isInitialized) {
                                timer.cancel()
                                timer.purge()
                                // The reply comes back as an OTG_ACTION_DEVICE_PARAMETERS
                                // broadcast.
                                mUsbManager.getDeviceVersion()
                            }
                        }
                        else -> {
                        }
                    }
                }

                "it.bradavel.mysilcaremote.OTG_ACTION_DEVICE_PARAMETERS" -> {
                    // A missing flag defaults to 128.toByte(), i.e. -128, which never equals 81,
                    // so the broadcast is ignored.
                    val num_parametro = intent.getByteExtra(
                        "EXTRA_OTG_DEVICE_FLAG_PARAMETER",
                        128.toByte()
                    )
                    if (num_parametro == 81.toByte()) {
                        val device_data = intent.getByteArrayExtra(
                            "EXTRA_OTG_DEVICE_DATA_PARAMETER"
                        )
                        var versione: String
                        // Formats the second byte as two lowercase hex digits: 3 becomes "03" and
                        // -1 becomes "ff". device_data must hold at least two bytes.
                        versione = String.format("%02x", device_data[1])
                        // Only "03" counts as success and opens OtgActivity; any other value shows
                        // the cable error.
                        if (versione == "03") {
                            Toast.makeText(
                                this@ChooseDeviceTypeActivity,
                                getString(R.string.mess_conn_success),
                                Toast.LENGTH_LONG
                            ).show()
                            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                            startActivity<OtgActivity>()
                        } else {
                            Toast.makeText(
                                this@ChooseDeviceTypeActivity,
                                getString(R.string.error_cable_not_bradavel),
                                Toast.LENGTH_LONG
                            ).show()
                            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                        }
                        // Touch is restored after either outcome for flag 81.
                        window.enableTouchScreen()
                    }
                }

                else -> {
                }
            }
        }
    }
}
