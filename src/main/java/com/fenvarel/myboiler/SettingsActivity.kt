/*
 * Runs the settings screen. It loads the stored phone number and the need-G-SMS flag, wires each
 * row to a dialog or the browser, and lets the user pick which active SIM subscription to use.
 * Choosing a SIM needs READ_PHONE_STATE: when it is missing the permission is requested, and
 * onRequestPermissionsResult opens the SIM chooser once it is granted. Dialogs call back through
 * DialogListener, where addPhone stores a new number and raises the flag, and sendGSms sends
 * Constants.FIRST_SMS through the chosen subscription and clears it. The flag is kept in memory
 * and written back to Settings only in onPause.
 */
package com.fenvarel.myboiler

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.fenvarel.myboiler.util.DialogHelper
import com.fenvarel.myboiler.util.Settings

class SettingsActivity : AppCompatActivity(), DialogListener {

    /**
     * Empty when no number is stored; it is both the add-phone dialog's initial value and the SMS
     * destination.
     */
    private var mPhoneNumber: String = ""
    /**
     * Set to true by addPhone and to false after a successful send.
     */
    private var isNeedGSms: Boolean = false
    /**
     * Matched in onRequestPermissionsResult; results for any other request code are ignored there.
     */
    private val REQUEST_PHONE_STATE = 123

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        mPhoneNumber = Settings.getPhone(this) ?: ""
        isNeedGSms = Settings.isNeedGSms(this)

        val llPhone = findViewById<LinearLayout>(R.id.llPhone)

        val llManual = findViewById<LinearLayout>(R.id.llManual)
        llManual.setOnClickListener {
            openInBrowser(Constants.URL)
        }
        val llAbout = findViewById<LinearLayout>(R.id.llAbout)
        llAbout.setOnClickListener {
            openInBrowser(Constants.URL)
        }

        // The dialog's result comes back through addPhone.
        llPhone.setOnClickListener {
            DialogHelper.showAddPhone(this, mPhoneNumber)
        }

        val llBoilerVersion = findViewById<LinearLayout>(R.id.llBoilerVersion)
        llBoilerVersion.setOnClickListener {
            DialogHelper.showBoilerVersion(this)
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Permission is checked on every click, so a grant given after the screen opened takes
        // effect without reopening it.
        findViewById<LinearLayout>(R.id.llChangeSim).setOnClickListener {

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermission()

            } else {
                showDialogChooseSims()
            }
        }
        // Runs at start so the SIM label reflects a subscription saved earlier.
        updateSimNameValue()
    }

    private fun updateSimNameValue() {
        // The label is shown only when a subscription is saved (not -1) and the carrier name can
        // be read; otherwise it is hidden.
        if (Settings.selectedSubscriptionId != -1 && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val smManager = getSystemService(SubscriptionManager::class.java)
            // If the saved id is no longer among the active subscriptions, simName is null and the
            // label shows empty text.
            val simName =
                smManager?.activeSubscriptionInfoList?.find { it.subscriptionId == Settings.selectedSubscriptionId }?.carrierName
            findViewById<TextView>(R.id.tvSimValue).text = simName
            findViewById<TextView>(R.id.tvSimValue).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tvSimValue).visibility = View.GONE
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PHONE_STATE) {
            // An empty grantResults means the request was cancelled, so it is treated like a
            // denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showDialogChooseSims()
            } else {
                Toast.makeText(this, R.string.need_permission_phone_state, Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    private fun showDialogChooseSims() {
        // Returns with no message when the system service is unavailable.
        val smManager = getSystemService(SubscriptionManager::class.java) ?: return
        if (smManager.activeSubscriptionInfoList == null) {
            Toast.makeText(this, R.string.no_available_sims, Toast.LENGTH_LONG).show()
            return
        }

        // index becomes -1 when the saved id is -1 or inactive, so no item starts checked; for
        // example, saved id 3 with subscriptions [1, 3] gives index 1.
        val available =
            smManager.activeSubscriptionInfoList.find { it.subscriptionId == Settings.selectedSubscriptionId }
        var index = smManager.activeSubscriptionInfoList.indexOf(available)
        // index is captured by the item listener and read by the OK button, so the choice only
        // applies on OK.
        AlertDialog.Builder(this)
            .setTitle(R.string.available_sims)
            .setSingleChoiceItems(
                smManager.activeSubscriptionInfoList.map { it.carrierName }.toTypedArray(), index
            ) { _, which ->
                index = which
            }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                smManager.activeSubscriptionInfoList.getOrNull(index)?.let {
                    Settings.selectedSubscriptionId = it.subscriptionId
                }
                // getOrNull keeps index -1 from reaching the list, so OK with nothing picked
                // leaves the saved id unchanged.
                updateSimNameValue()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .show()
    }

    private fun openInBrowser(url: String) {
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        startActivity(i)
    }

    /**
     * The update-data dialog opens here only when checkSimCount picked the single SIM itself; in
     * the chooser case its callback opens it. The number is saved in every case.
     */
    override fun addPhone(phone: String) {
        mPhoneNumber = phone
        if (checkSimCount())
            DialogHelper.showUpdateData(this)
        Settings.setPhone(this, mPhoneNumber)
        isNeedGSms = true
    }

    private fun sendSms(text: String) {

    }

    // Returns true only when the single active SIM was selected automatically.
    private fun checkSimCount(): Boolean {
        // Without permission it requests it and reports false, so no update-data dialog appears on
        // this path.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermission()
            return false
        }
        val smManager = getSystemService(SubscriptionManager::class.java)
        smManager?.let {
            // Exactly one active SIM is chosen without asking; a null list, or zero or several
            // SIMs, opens the chooser.
            if (smManager.activeSubscriptionInfoList?.size == 1) {
                Settings.selectedSubscriptionId =
                    smManager.activeSubscriptionInfoList[0].subscriptionId
                updateSimNameValue()
                return true
            } else {
                DialogHelper.showChooseSim(this) {
                    updateSimNameValue()
                    DialogHelper.showUpdateData(this)
                }
            }
        }
        // Also reached when the SubscriptionManager is null.
        return false
    }

    override fun requestPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.READ_PHONE_STATE),
            REQUEST_PHONE_STATE
        )
    }

    override fun sendGSms() {
        // With no SIM chosen, the chooser opens and sendGSms retries only when its callback
        // reports true; otherwise the flag stays set.
        if (Settings.selectedSubscriptionId == -1) {
            DialogHelper.showChooseSim(this) {
                if (it) {
                    updateSimNameValue()
                    sendGSms()
                }
            }
            return
        }
        val smsManager: SmsManager =
            SmsManager.getSmsManagerForSubscriptionId(Settings.selectedSubscriptionId)
        // No sent or delivery intents are given, so the toast confirms only the hand-off to
        // SmsManager.
        smsManager.sendTextMessage(mPhoneNumber, null, Constants.FIRST_SMS, null, null)
        Toast.makeText(this, R.string.g_sms_sent, Toast.LENGTH_SHORT).show()
        isNeedGSms = false
    }

    override fun onPause() {
        super.onPause()
        // Saving here keeps a pending G-SMS flag across leaving the screen.
        Settings.setNeedGSms(this, isNeedGSms)
    }
}
