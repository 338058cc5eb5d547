/*
 * Shows the boiler state stored in Settings and sends SMS commands for it to a saved phone number
 * over a chosen SIM subscription. onResume reloads the stored boiler and registers a receiver for
 * the incoming-SMS action; that receiver re-reads Settings and redraws the screen. onPause
 * unregisters the receiver and saves the pending first-SMS flag. The floating button checks, in
 * order, the phone number, the SIM choice, a pending first SMS and the already-sent flag before it
 * builds a command from the controls. Permission results chain RECEIVE_SMS to SEND_SMS to the
 * phone prompt, and READ_PHONE_STATE is requested whenever SIM counting needs it.
 */
package com.fenvarel.myboiler

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.view.Menu
import android.view.MenuItem
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.fenvarel.myboiler.model.Boiler
import com.fenvarel.myboiler.util.DialogHelper
import com.fenvarel.myboiler.util.Settings
import com.fenvarel.myboiler.util.Util

class MainActivity : AppCompatActivity(), DialogListener {

    // region Fields, Properties
    var isGSended = false
    /**
     * Created once on the first onResume, then re-registered on each onResume and unregistered on
     * each onPause.
     */
    private var mBroadcastReceiver: BroadcastReceiver? = null
    var mPhoneNumber: String? = null
    var mBoiler: Boiler? = null
    /**
     * While true, the next button press sends Constants.FIRST_SMS instead of a command; addPhone
     * sets it, and it is round-tripped through Settings across onPause/onResume.
     */
    var isNeedGSms = false

    private lateinit var tvUpdatedTime: TextView
    private lateinit var tvAirTemp: TextView
    private lateinit var tvRadTemp: TextView
    private lateinit var tvBoiler: TextView
    private lateinit var tvNet: TextView
    // endregion

    // region Constants
    companion object {
        /**
         * Request codes that route each grant result to its branch in onRequestPermissionsResult.
         */
        private const val MY_PERMISSIONS_REQUEST_RECEIVE_SMS = 110
        private const val MY_PERMISSIONS_REQUEST_SEND_SMS = 111
        private const val MY_PERMISSIONS_REQUEST_PHONE_STATE = 123
    }
    // endregion

    // region Override methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        tvUpdatedTime = findViewById(R.id.tvUpdate)
        tvAirTemp = findViewById(R.id.tvAirTempValue)
        tvRadTemp = findViewById(R.id.tvRadTempValue)
        tvBoiler = findViewById(R.id.tvBoilerValue)
        tvNet = findViewById(R.id.tvNetValue)

        // Re-read in onNewIntent; the click handler and the startup check below dereference it
        // with !!, so both rely on a non-null value here.
        mPhoneNumber = Settings.getPhone(this)

        val fab = findViewById<FloatingActionButton>(R.id.floatingActionButton)
        fab.setOnClickListener {
            // The first matching branch wins: with an empty phone number the toast shows even if
            // no SIM is chosen yet.
            when {
                mPhoneNumber!!.isEmpty() -> Toast.makeText(this, R.string.need_phone, Toast.LENGTH_LONG).show()
                Settings.selectedSubscriptionId == -1 -> DialogHelper.showChooseSim(this) { isSuccess ->
                    if (isSuccess)
                        // Re-runs this handler with the new subscription, so evaluation moves on
                        // to the first-SMS, sent-yet and command branches.
                        fab.performClick()
                }
                isNeedGSms -> sendGSms()
                isGSended -> DialogHelper.showUpdateDataYet(this)
                else -> {
                    // Builds the command from the seek bar position and the three switches; an
                    // empty result means there is nothing to send.
                    val sms = Util.getOutSms(mBoiler,
                                    findViewById<SeekBar>(R.id.seekBar).progress,
                                    findViewById<SwitchCompat>(R.id.swNotifications).isChecked,
                                    findViewById<SwitchCompat>(R.id.swOnOff).isChecked,
                                    findViewById<SwitchCompat>(R.id.swSecurityNotif).isChecked)
                    if (sms.isNotEmpty())
                        sendSms(sms)
                    else
                        Toast.makeText(this, R.string.not_required_data, Toast.LENGTH_LONG).show()
                }
            }
        }

        // The phone prompt appears here only when RECEIVE_SMS is already granted; otherwise
        // onResume shows the permission dialog, and the grant chain ends in the same prompt.
        if (isPermissionGranted())
            if (mPhoneNumber!!.isEmpty())
                DialogHelper.showNeedPhone(this)

        // Switching security off relabels it at once; switching it on leaves the label until the
        // next updateUi.
        findViewById<SwitchCompat>(R.id.swSecurityNotif).setOnCheckedChangeListener { _, isChecked ->
            if (!isChecked)
                findViewById<TextView>(R.id.tvSecurityValue).setText(R.string.secutity_off)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_settings) {
            val intent = Intent(this, SettingsActivity::class.java)
            startActivity(intent)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent delivered to this running instance reloads the number, which may have
        // changed elsewhere.
        mPhoneNumber = Settings.getPhone(this)
    }

    override fun onResume() {
        super.onResume()
        isNeedGSms = Settings.isNeedGSms(this)
        if (!isPermissionGranted())
            DialogHelper.showNeedPermissions(this)
        // Passing the existing receiver reuses it rather than creating a second one.
        mBroadcastReceiver = registerBroadcastReceiver(mBroadcastReceiver)
        updateUi(Settings.getBoiler(this))
    }

    override fun onPause() {
        super.onPause()
        if (mBroadcastReceiver != null)
            unregisterReceiver(mBroadcastReceiver)
        Settings.setNeedGSms(this, isNeedGSms)
    }
    // endregion

    // region Private methods
    private fun isPermissionGranted(): Boolean {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Without a selected subscription, it starts SIM selection and drops the text, so the caller
     * has to send it again. The text goes as a single part, with no sent or delivery callbacks.
     */
    internal fun sendSms(text: String) {
        if (Settings.selectedSubscriptionId == -1) {
            checkSimCount()
            return
        }
        val smsManager = SmsManager.getSmsManagerForSubscriptionId(Settings.selectedSubscriptionId)
        smsManager.sendTextMessage(mPhoneNumber, null, text, null, null)
        Toast.makeText(this, R.string.send_sms, Toast.LENGTH_SHORT).show()
    }

    private fun requestPermission(permissionName: String, permissionRequestCode: Int) {
        ActivityCompat.requestPermissions(this, arrayOf(permissionName), permissionRequestCode)
    }

    /**
     * RECEIVE granted asks for SEND; SEND granted opens the phone dialog; PHONE_STATE granted runs
     * checkSimCount and shows the update dialog if one SIM was auto-selected. Any denial shows a
     * toast and finishes the activity.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when(requestCode) {
            MY_PERMISSIONS_REQUEST_RECEIVE_SMS -> {
                // An empty result array, as on a cancelled request, is treated as a denial.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    requestPermission(Manifest.permission.SEND_SMS, MY_PERMISSIONS_REQUEST_SEND_SMS)
                else {
                    Toast.makeText(this, R.string.need_permission_receive,
                            Toast.LENGTH_LONG).show()
                    finish()
                }
            }
            MY_PERMISSIONS_REQUEST_SEND_SMS -> {
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    DialogHelper.showNeedPhone(this)
                else {
                    Toast.makeText(this, R.string.need_permission_send,
                            Toast.LENGTH_LONG).show()
                    finish()
                }
            }
            MY_PERMISSIONS_REQUEST_PHONE_STATE -> {
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    if (checkSimCount())
                        DialogHelper.showUpdateData(this)
                } else {
                    Toast.makeText(this, R.string.need_permission_phone_state,
                            Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }
    }

    /**
     * Dialog callback: it stores the number, tries to select a SIM, persists the number and marks
     * the first SMS as pending for the next button press.
     */
    override fun addPhone(phone: String) {
        mPhoneNumber = phone
        if (checkSimCount())
            DialogHelper.showUpdateData(this)
        Settings.setPhone(this, mPhoneNumber)
        isNeedGSms = true
    }

    /**
     * Returns true only when exactly one active subscription exists and has been stored as the
     * selected one. Without READ_PHONE_STATE it requests that permission and returns false, and
     * the grant comes back through onRequestPermissionsResult. A null, empty or multi-entry list
     * opens the SIM chooser; for example, with two SIMs it returns false and shows the update
     * dialog only after a successful choice.
     */
    private fun checkSimCount() : Boolean {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPhoneStatePermission()
            return false
        }

        val subscriptionManager: SubscriptionManager? = getSystemService(SubscriptionManager::class.java)
        if (subscriptionManager != null)
            if (subscriptionManager.activeSubscriptionInfoList != null &&
                    subscriptionManager.activeSubscriptionInfoList.size == 1) {
                Settings.selectedSubscriptionId =
                        subscriptionManager.activeSubscriptionInfoList[0].subscriptionId
                return true

            } else {
                DialogHelper.showChooseSim(this) { isSuccess ->
                    if (isSuccess)
                        DialogHelper.showUpdateData(this) }
                return false
            }

        // Reached only when the system returns no SubscriptionManager.
        return false
    }

    private fun requestPhoneStatePermission() {
        ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.READ_PHONE_STATE),
                MY_PERMISSIONS_REQUEST_PHONE_STATE)
    }

    override fun requestPermission() {
        requestPermission(Manifest.permission.RECEIVE_SMS, MY_PERMISSIONS_REQUEST_RECEIVE_SMS)
    }

    override fun sendGSms() {
        sendSms(Constants.FIRST_SMS)
        // Cleared so the following presses build normal commands.
        isNeedGSms = false
    }

    private fun registerBroadcastReceiver(broadcastReceiver: BroadcastReceiver?): BroadcastReceiver {
        // The receiver ignores the intent contents and reads the boiler back from Settings, so the
        // sender of this action has to store the data before broadcasting.
        val receiver = broadcastReceiver ?: object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val boiler = Settings.getBoiler(this@MainActivity)
                updateUi(boiler)
            }
        }
        val intentFilter = IntentFilter()
        intentFilter.addAction(Constants.ACTION_INCOME_SMS)
        registerReceiver(receiver, intentFilter)
        return receiver
    }

    private fun updateUi(boiler: Boiler?) {
        // Nothing stored yet leaves the screen unchanged.
        if (boiler == null) return
        mBoiler = boiler

        tvUpdatedTime.text = mBoiler!!.updatedTime
        tvAirTemp.text = mBoiler!!.tVozdNowCondition
        tvRadTemp.text = mBoiler!!.tVodaNowCondition

        try {
            tvNet.text = when (mBoiler!!.constVoltCondition) {
                // Either DA or DA_1 shows OK; any other value, including an empty one, shows NO.
                Constants.DA, Constants.DA_1 -> Constants.OK
                else -> Constants.NO
            }
            tvBoiler.text = if (mBoiler!!.isConditionOn()) Constants.ON else Constants.OFF

            // The switch is on if the boiler reports on, or if both pump and thermostat are "ON".
            findViewById<SwitchCompat>(R.id.swOnOff).isChecked = mBoiler!!.isConditionOn()
                    || (mBoiler!!.nasosCondition == "ON" && mBoiler!!.tstatCondition == "ON")

            // Expects at least one '/' and digits after it. A missing field, slash or number is
            // caught below.
            val rangeParts = mBoiler!!.termostatRangeCondition.split("[/]".toRegex())
            // Keeps only the digits after the first slash: "x/65C" gives 65.
            val temp = rangeParts[1].replace("[^\\d]".toRegex(), "").toInt()
            // Maps the temperature to the seek bar position in 5-degree steps: 20 gives 0 and 65
            // gives 9. Integer division drops remainders, so 67 also gives 9.
            val temperatureProgress = (temp / 5) - 4

            findViewById<SeekBar>(R.id.seekBar).progress = temperatureProgress

            findViewById<SwitchCompat>(R.id.swNotifications).isChecked = (mBoiler!!.tInfoNotifCondition == Constants.DA
                    || mBoiler!!.tInfoNotifCondition == Constants.DA_1)
            findViewById<SwitchCompat>(R.id.swSecurityNotif).isChecked = (mBoiler!!.infoCondition == Constants.DA
                    || mBoiler!!.infoCondition == Constants.DA_1)
            if (findViewById<SwitchCompat>(R.id.swSecurityNotif).isChecked)
                findViewById<TextView>(R.id.tvSecurityValue).text = mBoiler!!.ohranaCondition
            else
                findViewById<TextView>(R.id.tvSecurityValue).setText(R.string.secutity_off)
        } catch (ex: RuntimeException) {
            // Index and number-format errors both land here. Fields set before the failure keep
            // their new values, and the later ones keep their old ones.
            ex.printStackTrace()
            Toast.makeText(this, R.string.can_not_read_this_message, Toast.LENGTH_LONG).show()
        }
    }
    // endregion
}
