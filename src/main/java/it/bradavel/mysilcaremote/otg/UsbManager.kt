/*
 * Bridges the Kd library's UsbController to the rest of the app: it registers itself as the
 * controller's listener and re-sends selected callbacks as local broadcasts, each with its own
 * action and extra keys defined in the companion object. Status changes, response codes, frequency
 * data and device parameters are broadcast, while progress, search-state and firmware-update
 * callbacks are dropped. Requests go the other way through write calls that run only while the
 * controller reports a connection. One shared instance is created lazily through getInstance and
 * holds the application context used for every broadcast.
 */
package it.bradavel.mysilcaremote.otg

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.torrorix.kd.listener.OnBtControllerListener
import com.torrorix.kd.spp.UsbController

import it.bradavel.mysilcaremote.activity.App

/**
 * Usb controller manager interaction with controller adapter of Kd library
 */

class UsbManager : OnBtControllerListener {

    private val TAG = "UsbManager"

    /**
     * Public, so callers can query the controller directly; it is taken from
     * UsbController.getinstance with the application context.
     */
    var mUsbController: UsbController
    private var mContext: Context

    /**
     * The context must be assigned before getinstance uses it, and registering this here means
     * callbacks reach the object as soon as the constructor ends.
     */
    init {
        mContext = App.getContext()
        mUsbController = UsbController.getinstance(mContext)
        mUsbController.registerOnBtControllerListener(this)
    }

    /**
     * The status value is forwarded unchanged as an Int extra, so receivers read it with
     * getIntExtra.
     */
    override fun EC_BTSTATE_CHANGE(newStatus: Int) {
        val intent = Intent(OTG_CHANGE_STATUS)
        intent.putExtra(EXTRA_OTG_STATUS, newStatus)
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)

    }

    /**
     * Left empty: progress events produce no broadcast.
     */
    override fun EC_MESSAGE_PROGRESS(progress: Int) {
    }

    override fun EC_MESSAGE_STATE_SEARCH(state: Int) {
    }

    /**
     * The code is stored as a Byte extra, so receivers must read it with getByteExtra, not
     * getIntExtra.
     */
    override fun EC_MESSAGE_RESPONSECODE(errorcode: Byte) {
        val intent = Intent(OTG_ACTION_ERROR_STATUS)
        intent.putExtra(EXTRA_OTG_ERROR_CODE, errorcode)
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)

    }

    /**
     * A null array is still sent; receivers then get null from getByteArrayExtra and must handle
     * it.
     */
    override fun EC_MESSAGE_FREQUENCY(data: ByteArray?) {

        val intent = Intent(OTG_ACTION_CHECK_FREQUENCY)
        intent.putExtra(EXTRA_DATA_FREQUENCY, data)
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
    }

    /**
     * Data and flag travel in the same intent, so one receiver gets both values together.
     */
    override fun EC_DEVICE_PARAMETERS(data: ByteArray?, flag: Byte) {
        val intent = Intent(OTG_ACTION_DEVICE_PARAMETERS)
        intent.putExtra(EXTRA_OTG_DEVICE_DATA_PARAMETER, data)
        intent.putExtra(EXTRA_OTG_DEVICE_FLAG_PARAMETER, flag)
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
    }

    override fun EC_FWUPDATE_FILE_PROGRESS(fileNames: ArrayList<String>?, progress: Int) {

    }

    /**
     * Get device id from usb otg controller, if connected
     */
    fun getDeviceId() {
        // When disconnected the request is silently skipped, with no broadcast or error.
        if (mUsbController.isConnected) {
            mUsbController.write(0x20.toByte(), null, 0.toShort(), 0x50.toByte())
        }
    }

    /**
     * Get device version from usb otg controller, if connected
     */
    fun getDeviceVersion() {
        if (mUsbController.isConnected) {
            mUsbController.write(0x20.toByte(), null, 0.toShort(), 0x51.toByte())
        }
    }

    /**
     * Start check frequency via usb otg controller, the frequency value will be broadcast via
     * [UsbManager.OTG_ACTION_CHECK_FREQUENCY]
     */
    fun startCheckFrequency() {
        if (mUsbController.isConnected) {
            mUsbController.write(0x51.toByte(), null, 0.toShort(), 0x00.toByte())
        }
    }

    /**
     * Stop check frequency via usb otg controller
     */
    fun stopCheckFrequency() {
        if (mUsbController.isConnected) {
            mUsbController.write(0x00.toByte(), null, 0.toShort(), 0x00.toByte())
        }
    }

    companion object {

        private var instance: UsbManager? = null
        const val EXTRA_OTG_STATUS = "EXTRA_OTG_STATUS"
        const val OTG_CHANGE_STATUS = "it.bradavel.mysilcaremote.OTG_CHANGE_STATUS"

        const val EXTRA_DATA_FREQUENCY = "EXTRA_DATA_FREQUENCY"
        const val OTG_ACTION_CHECK_FREQUENCY = "it.bradavel.mysilcaremote.OTG_ACTION_CHECK_FREQUENCY"

        const val EXTRA_OTG_ERROR_CODE = "EXTRA_OTG_ERROR_CODE"
        const val OTG_ACTION_ERROR_STATUS = "it.bradavel.mysilcaremote.OTG_ACTION_ERROR_STATUS"

        const val EXTRA_OTG_DEVICE_DATA_PARAMETER = "EXTRA_OTG_DEVICE_DATA_PARAMETER"
        const val EXTRA_OTG_DEVICE_FLAG_PARAMETER = "EXTRA_OTG_DEVICE_FLAG_PARAMETER"
        const val OTG_ACTION_DEVICE_PARAMETERS = "it.bradavel.mysilcaremote.OTG_ACTION_DEVICE_PARAMETERS"


        /**
         * Creates the manager on first access and returns that same object afterwards, so it is
         * never null when returned.
         */
        val getInstance: UsbManager?
            get() {
                if (instance == null) {
                    instance = UsbManager()
                }
                return instance
            }
    }

}
