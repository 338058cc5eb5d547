/*
 * Builds and shows the app's AlertDialogs, most of which hand the user's choice back to the
 * hosting Context through DialogListener. Methods that call back into the listener check the
 * Context type first and throw a RuntimeException before any dialog is built, so they need an
 * Activity that implements DialogListener. Dialogs chain: the need-phone dialog opens the
 * phone-entry dialog, and the SIM picker reads and writes the subscription id kept by Settings.
 * Each method creates and shows its dialog at once, and results arrive only through button
 * callbacks.
 */
package com.fenvarel.myboiler.util

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.telephony.SubscriptionManager
import android.text.InputFilter
import android.text.Spanned
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog

import com.fenvarel.myboiler.DialogListener
import com.fenvarel.myboiler.R

@SuppressLint("InflateParams")
object DialogHelper {

    fun showUpdateData(context: Context) {
        // Once this check passes, context is smart-cast to DialogListener, which is what lets the
        // button lambdas call sendGSms on it.
        if (context !is DialogListener) {
            throw RuntimeException("$context must implement DialogListener")
        }
        val builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.request_data_title))
                .setMessage(context.getString(R.string.phone_changed_request_data))
                .setPositiveButton(context.getString(R.string.request)) { dialog, which -> context.sendGSms() }
                .setNegativeButton(android.R.string.cancel, null)
        builder.create().show()
    }

    /**
     * Same flow as showUpdateData with a different title and message; OK again triggers sendGSms
     * on the listener.
     */
    fun showUpdateDataYet(context: Context) {
        if (context !is DialogListener) {
            throw RuntimeException("$context must implement DialogListener")
        }
        val builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.request_data_title_yet))
                .setMessage(context.getString(R.string.request_status_yet))
                .setPositiveButton(context.getString(R.string.request)) { dialog, which -> context.sendGSms() }
                .setNegativeButton(android.R.string.cancel, null)
        builder.create().show()
    }

    fun showAddPhone(context: Context, hint: String) {
        if (context !is DialogListener) {
            throw RuntimeException("$context must implement DialogListener")
        }
        val rootView = View.inflate(context, R.layout.dialog_phone_number, null)
        val editText = rootView.findViewById<EditText>(R.id.editText)
        // An empty hint leaves the field blank, so callers pass "" for a fresh entry.
        if (hint.isNotEmpty()) {
            editText.setText(hint)
        }
        // Every edit goes through Util.getCharSequence, and its return value replaces the typed
        // text, as InputFilter requires (null keeps the edit unchanged).
        editText.filters = arrayOf(InputFilter {
            source: CharSequence?,
            start: Int,
            end: Int,
            dest: Spanned?,
            dstart: Int,
            dend: Int ->
            Util.getCharSequence(source, dest, dend) })
        val alert = AlertDialog.Builder(context)
                .setView(rootView)
                .setPositiveButton(android.R.string.ok) { dialog, which ->
                    // Only numbers with exactly 11 digits are accepted
                    val phone = editText.text.toString().replace("[^\\d]".toRegex(), "")
                    // Digits are counted only after everything else is stripped. For example, "+7
                    // (912) 345-67-89" yields 79123456789, which has 11 digits, so it passes. The
                    // listener receives the text as typed, not the stripped digits.
                    if (phone.length == 11) {
                        context.addPhone(editText.text.toString())
                    } else {
                        // The positive button still dismisses the dialog here, so the user must
                        // reopen it to try again.
                        Toast.makeText(context, R.string.incorrect_phone_number, Toast.LENGTH_SHORT).show()
                    }
                }.create()
        alert.show()
    }

    /**
     * This method has no listener check, but tapping Add reaches showAddPhone, which throws if
     * context is not a DialogListener.
     */
    fun showNeedPhone(context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.need_number_title))
                .setMessage(context.getString(R.string.need_phone))
                .setPositiveButton(R.string.add) { dialog, which -> showAddPhone(context, "") }
                .setNegativeButton(android.R.string.cancel, null)
        builder.create().show()
    }

    fun showNeedPermissions(context: Context) {
        if (context !is DialogListener) {
            throw RuntimeException("$context must implement DialogListener")
        }
        val builder = AlertDialog.Builder(context)
        // Both OK and cancelling the dialog call requestPermission, so it cannot be closed without
        // a new request.
        builder.setTitle(context.getString(R.string.need_permission_title))
                .setMessage(context.getString(R.string.need_permission))
                .setPositiveButton(android.R.string.ok) { dialog, which -> context.requestPermission() }
                .setOnCancelListener { dialog -> context.requestPermission() }
        builder.create().show()
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    fun showChooseSim(context: Context, onSelected: (ok: Boolean) -> Unit) {
        val subscriptionManager = context.getSystemService(SubscriptionManager::class.java)
        // A null manager shows nothing at all, while a null active list shows a toast and returns.
        if (subscriptionManager != null) {
            if (subscriptionManager.activeSubscriptionInfoList == null) {
                Toast.makeText(context, R.string.no_available_sims, Toast.LENGTH_LONG).show()
                return
            }

            // -1 when the stored subscription is not among the active ones
            var selectedItem = subscriptionManager.activeSubscriptionInfoList
                    .indexOf(
                            subscriptionManager.activeSubscriptionInfoList.firstOrNull {
                                it.subscriptionId == Settings.selectedSubscriptionId
                            }
                    )

            // Both callbacks share selectedItem: the radio listener overwrites it and OK reads it.
            // If it is still -1 because no radio was tapped, getOrNull returns null and OK does
            // nothing.
            AlertDialog.Builder(context)
                    .setTitle(R.string.available_sims)
                    .setSingleChoiceItems(subscriptionManager.activeSubscriptionInfoList.map { it.carrierName }.toTypedArray(), selectedItem) { dialog, which ->
                        selectedItem = which
                    }
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        val info = subscriptionManager.activeSubscriptionInfoList.getOrNull(selectedItem)
                        if (info != null) {
                            Settings.selectedSubscriptionId = info.subscriptionId
                            // onSelected is called only here and only with true, so Cancel and
                            // dismissal never invoke it.
                            onSelected(true)
                        }
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
                    .show()
        }
    }

    fun showBoilerVersion(context: Context) {
        // The version is a fixed string, so the message reads as the localized label, a space,
        // then 1.0.
        val version = "1.0"
        val message = String.format("%s %s", context.getString(R.string.boiler_version), version)
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.info)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { dialog, which -> }
        builder.create().show()
    }
}
