/*
 * Shows one key model, picked by the INDEX extra from the local database, and lets the user
 * download its KD file from Firebase Storage and write it to a USB-attached device. onCreate loads
 * the key and file name and fills the views. onResume checks the USB connection, registers the
 * controller listener and a local broadcast receiver, then calls getFileKdReference, which arms
 * the program button only if the file's metadata resolves. A click downloads the bytes into
 * mFileKdBuffer and posts a message to MainHandler, which does the write; progress callbacks drive
 * mActDialog, and error broadcasts become error dialogs. onPause unregisters what onResume
 * registered.
 */
package it.bradavel.mysilcaremote.otg.beta

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.torrorix.kd.listener.OnBtControllerListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata

import it.bradavel.mysilcaremote.R
import it.bradavel.mysilcaremote.activity.App
import it.bradavel.mysilcaremote.activity.choose_device.ChooseDeviceTypeActivity
import it.bradavel.mysilcaremote.data.db.DatabaseHelper
import it.bradavel.mysilcaremote.model.BetaKeyModel
import it.bradavel.mysilcaremote.otg.UsbManager
import it.bradavel.mysilcaremote.utils.AppCompatActivityExt
import it.bradavel.mysilcaremote.utils.BradavelRemoteDialog
import it.bradavel.mysilcaremote.utils.FILE_BUFFER_SIZE
import it.bradavel.mysilcaremote.utils.FILE_BUFFER_SIZE_1M

import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * Implements OnBtControllerListener so the USB controller can push callbacks here; of these, only
 * the state-change and progress callbacks do any work.
 */
class DetailKeyBeta : AppCompatActivityExt(), OnBtControllerListener {

    /**
     * Set when a downloaded file exceeds 1,000,000 bytes; setDialogProgress then appends the
     * long-duration note to each progress message.
     */
    private var bigFile: Boolean = false
    lateinit var mActDialog: BradavelRemoteDialog
    /**
     * Filled only in the download success callback, and read by MainHandler; it must be assigned
     * before MESSAGE_FREQUPDATE_NO is sent, which the order of steps in that callback guarantees.
     */
    private lateinit var mFileKdBuffer: ByteArray
    private lateinit var mKeySelected: BetaKeyModel
    /**
     * The only message code MainHandler acts on.
     */
    private val MESSAGE_FREQUPDATE_NO = 1
    private var productTAG: Byte = 0
    private var mUsbManager: UsbManager? = null
    /**
     * Stays -1 until onCreate reads the INDEX extra.
     */
    private var mIndex: Int = -1

    /**
     * An empty name means there is no file for this key, and getFileKdReference dims the program
     * button instead of arming it.
     */
    var kdFilename: String = ""

    private val mHandler: Handler = MainHandler(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_key_detail_beta)

        initDialog()

        // Falls back to -1 when the launching intent has no INDEX extra; the value is passed
        // straight to both database lookups.
        mIndex = intent.getIntExtra("INDEX", -1)

        val keyFromIndex = DatabaseHelper.getInstance(this).getKeyFromIndex(mIndex)
        mKeySelected = keyFromIndex

        // A null result leaves kdFilename empty.
        val kdFile = DatabaseHelper.getInstance(this).getKdFileForBeta(mIndex)
        if (kdFile != null) {
            kdFilename = kdFile
        }

        supportActionBar?.title = mKeySelected.brand
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // Must run after mKeySelected is assigned, since every field it shows comes from that
        // model.
        populateInfo()
    }

    /**
     * Disable flag not turn off screen.
     */
    private fun disableNotTurnOffScreen() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun getFileKdReference() {
        // With an empty name the button is dimmed to 0.3 alpha and gets no click listener, so
        // tapping it does nothing.
        if (kdFilename.length > 0) {

            val mAuth = App.getInstance().firebaseAuth
            // With no signed-in user nothing is set up, so the button keeps its layout alpha and
            // has no listener.
            if (mAuth.currentUser != null) {

                val storageRef =
                    App.getInstance().storageReference.child("remote_files_beta/" + kdFilename)

                // The metadata request serves as an existence check: the click listener is
                // attached only on success, and a failure dims the button.
                storageRef.metadata.addOnSuccessListener(object : OnSuccessListener<StorageMetadata> {

                    override fun onSuccess(storageMetadata: StorageMetadata?) {

                        findViewById<TextView>(R.id.text_ly_program)
                            .setOnClickListener(object : View.OnClickListener {

                                override fun onClick(view: View?) {
                                    // Keeps the screen on through download and write; every
                                    // failure path, the 100% progress step and showErrorDialog
                                    // clear the flag again.
                                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                                    showProgressBar()
                                    val ONE_MEGABYTE = 1024 * 1024L

                                    // The limit is 1 MiB (1,048,576 bytes); Firebase fails the
                                    // task for a larger file, so it ends in the failure listener
                                    // below.
                                    storageRef.getBytes(ONE_MEGABYTE)
                                        .addOnSuccessListener(object : OnSuccessListener<ByteArray> {
                                            override fun onSuccess(bytes: ByteArray) {
                                                // A 1,048,576-byte file passes this test and sets
                                                // bigFile, while a 4096-byte file does not.
                                                if (bytes.size > 1_000_000) {
                                                    //File bigger than 1Mb
                                                    bigFile = true
                                                }
                                                // Stores a copy of the returned array as the buffer
                                                // MainHandler writes.
                                                mFileKdBuffer = bytes.clone()
                                                hideProgressBar()
                                                // Only buffers of exactly 4096 or 1,048,576 bytes
                                                // are sent to the device. Any other size is
                                                // reported as a failed download.
                                                if (mFileKdBuffer.size == FILE_BUFFER_SIZE
                                                    || mFileKdBuffer.size == FILE_BUFFER_SIZE_1M
                                                ) {
                                                    // The write itself happens in
                                                    // MainHandler.handleMessage, which also checks the
                                                    // connection first.
                                                    mHandler.sendEmptyMessage(
                                                        MESSAGE_FREQUPDATE_NO
                                                    )
                                                } else {
                                                    disableNotTurnOffScreen()
                                                    Toast.makeText(this@DetailKeyBeta, R.string.mess_error_download, Toast.LENGTH_LONG).show()
                                                }

                                                // The analytics event is sent whether or not the
                                                // size check above accepted the file.
                                                val params = Bundle()
                                                params.putString("model", mKeySelected.brand + " - " + mKeySelected.bradavel_sys_name)
                                                App.getInstance().trackAnalyticsFirebaseEvent(this@DetailKeyBeta, "Program_Beta", params)

                                            }
                                        })
                                        .addOnFailureListener(object : OnFailureListener {
                                            // Undoes what the click set up: clears the
                                            // keep-screen-on flag, hides the spinner and restores
                                            // the button before the toast.
                                            override fun onFailure(exception: Exception?) {
                                                disableNotTurnOffScreen()
                                                hideProgressBar()
                                                Toast.makeText(
                                                    this@DetailKeyBeta,
                                                    R.string.mess_error_download,
                                                    Toast.LENGTH_LONG
                                                ).show()
                                            }
                                        })
                                }
                            })
                    }

                }).addOnFailureListener(object : OnFailureListener {
                    // A missing or unreachable file leaves the button dimmed and without a click
                    // listener.
                    override fun onFailure(exception: Exception?) {
                        val texProgram = findViewById<TextView>(R.id.text_ly_program)
                        texProgram.setAlpha(.3f)
                    }
                })
            }
        } else {
            val texProgram = findViewById<TextView>(R.id.text_ly_program)
            texProgram.setAlpha(.3f)
        }
    }

    /**
     * Counterpart of showProgressBar: restores the button to full opacity and removes the spinner.
     */
    private fun hideProgressBar() {
        val texProgram = findViewById<TextView>(R.id.text_ly_program)
        texProgram.setAlpha(1f)
        val pgBar = findViewById<ProgressBar>(R.id.pg_bar_preset)
        pgBar.setVisibility(View.GONE)
    }

    /**
     * Builds a fresh dialog whose exit button only dismisses it; called from onCreate and again
     * after a BadTokenException to replace the dialog.
     */
    private fun initDialog() {
        mActDialog = BradavelRemoteDialog(this)
        mActDialog.setButton(R.string.action_exit, object : View.OnClickListener {

            override fun onClick(v: View?) {
                mActDialog.dismiss()
            }
        })
    }

    /**
     * Progress from the controller arrives through EC_MESSAGE_PROGRESS and is passed on unchanged.
     */
    private fun onProgressUpdate(progress: Int) {
        setDialogProgress(progress)
    }

    private fun populateInfo() {
        val textTitle = findViewById<TextView>(R.id.txt_key_sys_nane)
        textTitle.text = mKeySelected.bradavel_sys_name

        val storage = FirebaseStorage.getInstance()
        // The image path is a fixed bucket prefix joined to the model's image name.
        val storageReference =
            storage.getReferenceFromUrl("gs://storage-bucket.example/images/" + mKeySelected.image)

        // Load the image using Glide
        Glide.with(this)
            .load(storageReference)
            .into(findViewById<ImageView>(R.id.image_key))

        val textFregMod = findViewById<TextView>(R.id.txt_frequency)
        // Shows frequency and modulation joined by " - ", for example frequency F and mod M give
        // "F - M".
        textFregMod.text = "${mKeySelected.frequency} - ${mKeySelected.mod}"

        val pcbType = findViewById<TextView>(R.id.txt_tcb_type)
        pcbType.text = mKeySelected.pcb_type

        val textDescription = findViewById<TextView>(R.id.txt_description)
        textDescription.text = mKeySelected.description

        val minikd = findViewById<TextView>(R.id.txt_mini_kd_bradavel_remote_ref)
        // Adds a space after each semicolon so the list of references can wrap, for example "A;B"
        // becomes "A; B".
        minikd.text = mKeySelected.mini_kd_bradavel_remote_ref.replace(";", "; ")

        val textTlcSim = findViewById<TextView>(R.id.bt_tlc_similar)
        textTlcSim.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                // If this screen was reached from the similar-remotes list, the button simply goes
                // back; otherwise it opens that list for the same image and sets the flag, so a
                // second tap from there returns instead of stacking another list.
                if (App.getInstance().isFromSimilarTlc) {
                    onBackPressed()
                } else {
                    val intent = Intent(this@DetailKeyBeta, ListKeysBetaSimilarImageActivity::class.java)
                    intent.putExtra("IMAGE", mKeySelected.image)
                    App.getInstance().isFromSimilarTlc = true
                    startActivity(intent)
                }
            }
        })
    }

    /**
     * Manages return to [ChooseDeviceTypeActivity].
     */
    private fun returnToHome() {
        // CLEAR_TASK combined with NEW_TASK removes the whole back stack, leaving
        // ChooseDeviceTypeActivity as the only screen; finish() then closes this one.
        val intent = Intent(this, ChooseDeviceTypeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }


    @Suppress("NAME_SHADOWING")
    private fun setDialogProgress(progress: Int) {
        try {
            // The dialog is shown lazily on the first progress update.
            if (!mActDialog.isShowing) {
                mActDialog.show()
            }
            // Below 100 the message reads "<completed> N%", for example 42 gives "<completed>
            // 42%", plus the long-duration note when bigFile is set; 100 or more switches to the
            // completion text with a visible dismiss button and clears the keep-screen-on flag.
            if (progress < 100) {
                mActDialog.setTitle(getString(R.string.find_kd_nfc))
                if (bigFile) {
                    mActDialog.setMessage(
                        getString(R.string.text_completed)
                                + " "
                                + progress.toString() + "%"
                                + getString(R.string.mess_time_long_preset)
                    )
                } else {
                    mActDialog.setMessage(
                        getString(R.string.text_completed)
                                + " "
                                + progress.toString() + "%"
                    )
                }
            } else {
                mActDialog.setTitle(getString(R.string.find_kd_nfc))
                mActDialog.setMessage(R.string.program_completed)
                mActDialog.setButtonVisibility(View.VISIBLE)
                mActDialog.setButton(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mActDialog.dismiss()
                    }
                })
                disableNotTurnOffScreen()
            }
        } catch (e: WindowManager.BadTokenException) {
            disableNotTurnOffScreen()
            initDialog()
        }
    }


    /**
     * Resolves the string resource and delegates to the String overload.
     */
    private fun showErrorDialog(@StringRes message: Int) {
        showErrorDialog(getString(message))
    }

    private fun showErrorDialog(message: String) {
        // Clears keep-screen-on because an error ends the programming run, then turns the shared
        // dialog into an error dialog with an exit button.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        mActDialog.setTitle(R.string.dialog_title_error)
        mActDialog.setMessage(message)
        mActDialog.setButton(R.string.action_exit, object : View.OnClickListener {
            override fun onClick(v: View?) {
                mActDialog.dismiss()
            }

        })
        mActDialog.show()
    }

    private fun showProgressBar() {
        val texProgram = findViewById<TextView>(R.id.text_ly_program)
        texProgram.setAlpha(.3f)
        val pgBar = findViewById<ProgressBar>(R.id.pg_bar_preset)
        pgBar.setVisibility(View.VISIBLE)
    }

    /**
     * Only state 7 acts; every other value is ignored.
     */
    override fun EC_BTSTATE_CHANGE(btState: Int) {
        // 7: device detached
        if (btState == 7) {
            Toast.makeText(
                this,
                getString(R.string.label_device_detached),
                Toast.LENGTH_LONG
            ).show()
            returnToHome()
        }
    }

    /**
     * The remaining controller callbacks are no-ops here.
     */
    override fun EC_DEVICE_PARAMETERS(data: ByteArray?, flag: Byte) {
     }

    override fun EC_FWUPDATE_FILE_PROGRESS(names: ArrayList<String>?, percent: Int) {
     }

    override fun EC_MESSAGE_FREQUENCY(desKey: ByteArray?) {
    }

    /**
     * The only controller callback that feeds the progress dialog.
     */
    override fun EC_MESSAGE_PROGRESS(progress: Int) {
        onProgressUpdate(progress)
    }

    override fun EC_MESSAGE_RESPONSECODE(responseCode: Byte) {
     }

    override fun EC_MESSAGE_STATE_SEARCH(findDevice: Int) {
    }

    /**
     * Handler() with no argument binds to the looper of the creating thread; the instance is
     * created during field initialisation, so messages run on the main thread. mMain is read from
     * the weak reference once, at construction.
     */
    internal inner class MainHandler(activity: DetailKeyBeta) : Handler() {

        var mActivityWeakReference: WeakReference<DetailKeyBeta> = WeakReference(activity)
        var mMain: DetailKeyBeta? = mActivityWeakReference.get()

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (mMain == null)
                return

            // Records productTAG as 16 and writes the whole buffer with fixed argument values when
            // the controller reports a connection; otherwise it shows a toast and writes nothing.
            if (msg.what == MESSAGE_FREQUPDATE_NO) {
                mMain!!.productTAG = 16
                if (UsbManager.getInstance!!.mUsbController.isConnected) {
                    // Send the downloaded KD file to the device
                    UsbManager.getInstance!!.mUsbController.write(
                        16.toByte(),
                        mFileKdBuffer,
                        0.toShort(),
                        (-69).toByte()
                    )
                } else {
                    Toast.makeText(
                        App.getContext(),
                        getString(R.string.mess_device_not_connected),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }

    }

    /**
     * Finishes explicitly after the default back handling.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * Routes the action-bar Up arrow through the same back handling.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    fun onOtgError(code: Byte) {
        // Maps device error codes to message resources, for example 5 gives EC_FILD_CRC; unlisted
        // values such as 16 or 18, and negative bytes, fall to the unknown-error text, and 91
        // returns before any dialog is shown.
        val msgRes = when (code.toInt()) {
            1 -> R.string.EC_FILD_BTOPEN
            2 -> R.string.EC_FILD_BTSETTING
            3 -> R.string.EC_FILD_NORESPONSE
            4 -> R.string.EC_FILD_FORMAT
            5 -> R.string.EC_FILD_CRC
            6 -> R.string.EC_FILD_STR
            7 -> R.string.EC_FILD_REPLY
            8 -> R.string.EC_FILD_FUC
            9 -> R.string.EC_FILD_LICENSE
            10 -> R.string.EC_FILD_FILE
            11 -> R.string.EC_FILD_FILEMAX
            12 -> R.string.EC_FILD_CMD
            13 -> R.string.EC_FILD_PARAMETERSDATA
            14 -> R.string.EC_FILD_MAX
            15 -> R.string.EC_FILD_NORMAL
            17 -> R.string.EC_FILD_NOKD
            19 -> R.string.EC_FILD_LIC_POINT_LESS
            20 -> R.string.EC_FILD_LIC_KD_SAVE
            21 -> R.string.EC_FILD_LOCKED
            22 -> R.string.EC_FILD_NOPLIC
            23 -> R.string.EC_FILD_KDVER_HIGH
            24 -> R.string.EC_FILD_KDVER_LOW
            25 -> R.string.EC_FILD_KD_LIMIT
            27 -> R.string.EC_FILD_KD_BATTERY
            29 -> R.string.EC_FILD_KD_A
            30 -> R.string.EC_FILD_KD_NA
            31 -> R.string.EC_FILD_KD_ERROR
            39 -> R.string.EC_FILD_KD_REMOTE_ERROR
            59 -> R.string.EC_FILD_NEWREMOTE
            60 -> R.string.EC_FILD_RF60_SERIES3
            61 -> R.string.EC_FILD_GENERAL_REMOTE
            88 -> R.string.EC_FILD_KD_CONNECT_WIRELESS
            89 -> R.string.EC_FILD_KD_NOFIND_WIRELESS
            90 -> R.string.EC_FILD_KD_IDENTITY_WIRELESS
            // no dialog for this code
            91 -> return
            92 -> R.string.EC_FILD_KD_PRODUCE_TIMEOUT
            else -> R.string.EC_FILD_KD_unknown_error
        }
        showErrorDialog(msgRes)
    }

    /**
     * Unregisters only when onResume registered, keyed on the same App flag.
     */
    override fun onPause() {
        super.onPause()

        if (!App.withoutCheckOtgConnected) {
            mUsbManager!!.mUsbController.unregisterOnBtControllerListener(this)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver)
        }
    }

    override fun onResume() {
        super.onResume()

        // When the flag is set, USB checks, receiver registration and file setup are all skipped,
        // so the program button never gets a click listener.
        if (!App.withoutCheckOtgConnected) {
            mUsbManager = UsbManager.getInstance
            val connected = mUsbManager?.mUsbController?.isConnected()
            if (connected!!) {
                mUsbManager!!.mUsbController.registerOnBtControllerListener(this)

                val intentFilter = IntentFilter()
                intentFilter.addAction("it.bradavel.mysilcaremote.OTG_ACTION_ERROR_STATUS")
                intentFilter.addAction("it.bradavel.mysilcaremote.OTG_ACTION_DEVICE_PARAMETERS")
                LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter)

                // Runs on every resume, so the metadata is fetched again and the click listener is
                // reattached each time.
                getFileKdReference()
            } else {
                Toast.makeText(this, R.string.label_device_detached, Toast.LENGTH_LONG).show()
                returnToHome()
            }
        }

        // The screen view is tracked on every resume, whatever the flag or connection state.
        App.getInstance().trackScreenView("Detail Beta: ${mKeySelected.bradavel_sys_name}", this)

    }

    /**
     * Receives the two OTG actions registered in onResume and turns them into an error dialog or a
     * cable check.
     */
    private val mBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // An intent with a null or blank action is ignored.
            if (action == null || action.trim() == "")
                return
             if ("it.bradavel.mysilcaremote.OTG_ACTION_ERROR_STATUS" == action) {
                // A missing code defaults to 0, which onOtgError maps to the unknown-error text.
                val code = intent.getByteExtra("EXTRA_OTG_ERROR_CODE", 0)
                onOtgError(code)
            } else if ("it.bradavel.mysilcaremote.OTG_ACTION_DEVICE_PARAMETERS" == action){
                // A missing flag defaults to 0x80, so only intents that carry flag 81 reach the
                // cable check.
                val flag = intent.getByteExtra("EXTRA_OTG_DEVICE_FLAG_PARAMETER", 0x80.toByte())
                if (flag == 81.toByte()) {
                    val pdata = intent.getByteArrayExtra("EXTRA_OTG_DEVICE_DATA_PARAMETER")!!
                    // The second data byte is formatted as two lowercase hex digits: 0x03 gives
                    // "03" and passes, while 0x13 gives "13" and sends the user home after a
                    // toast.
                    val cableType = String.format("%02x", pdata[1])
                    if (cableType != "03"){
                        Toast.makeText(this@DetailKeyBeta, getString(R.string.error_cable_not_bradavel), Toast.LENGTH_LONG).show()
                        returnToHome()
                    }
                }
            }
        }
    }
}
