/*
 * Robolectric tests drive MainActivity and SettingsActivity as a user would: they tap views, press
 * dialog buttons and inject module replies through GsmModule. They check the results in Settings,
 * in the text sent through the shadow SmsManager, and in the latest toast, dialog or broadcast.
 * Settings and the shadowed system services hold the state, and tests seed it before building an
 * activity. Every click or broadcast is followed by an idle of the main looper so that posted work
 * has run before the assertions. The first region follows whole user jobs, and the second covers
 * branches, error paths and direct Util calls.
 */
package com.fenvarel.myboiler

import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.RECEIVE_SMS
import android.Manifest.permission.SEND_SMS
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.text.SpannedString
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat

import com.fenvarel.myboiler.model.Boiler
import com.fenvarel.myboiler.util.Settings
import com.fenvarel.myboiler.util.Util

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MyBoilerTest {

    // region Helpers
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The formatted form of the module's number; typing its eleven digits into the phone dialog
     * produces exactly this text.
     */
    private val phone = "+7 (912) 345 67 89"

    /**
     * Runs the work queued on the main looper, so that dialog, receiver and click effects exist
     * before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun string(id: Int) = app.getString(id)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Throws if no dialog has been shown, or if the latest one is not an AppCompat AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()
    /**
     * Looks up the SmsManager for the SIM currently in Settings, so a test that switches SIMs
     * reads the message sent on the new one.
     */
    private fun sent() = shadowOf(SmsManager.getSmsManagerForSubscriptionId(Settings.selectedSubscriptionId))
            .lastSentTextMessageParams

    private fun press(which: Int = DialogInterface.BUTTON_POSITIVE) {
        dialog().getButton(which).performClick()
        idle()
    }

    private fun tap(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Replaces the active SIM list, with ids numbered from 1 by position: sims("MTS", "Beeline")
     * gives ids 1 and 2.
     */
    private fun sims(vararg carriers: String) = shadowOf(app.getSystemService(SubscriptionManager::class.java))
            .setActiveSubscriptionInfos(*carriers.mapIndexed { i, carrier ->
                SubscriptionInfoBuilder.newBuilder().setId(i + 1).setCarrierName(carrier).buildSubscriptionInfo()
            }.toTypedArray())

    /** Answers the screen's last permission request as the user would. */
    private fun answer(activity: Activity, granted: Boolean) {
        // Grants the permissions in the shadow before calling back, so the activity's own
        // permission check agrees with the result; the single grant entry fits the
        // one-permission-at-a-time requests these screens make.
        val request = shadowOf(activity).lastRequestedPermission
        if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(if (granted) PERMISSION_GRANTED else PERMISSION_DENIED))
        idle()
    }

    /** A user past the first run: permissions given, the module's number saved, one SIM chosen. */
    private fun setUpUser() {
        // Must run before an activity is built, because the screens read permissions, SIMs and the
        // saved phone as they start.
        shadowOf(app).grantPermissions(RECEIVE_SMS, SEND_SMS, READ_PHONE_STATE)
        sims("MTS")
        Settings.setPhone(app, phone)
        Settings.selectedSubscriptionId = 1
    }

    /**
     * Returns the controller so that tests can pause, resume or deliver a new intent to the same
     * activity.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup()
    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    /**
     * Clears updatedTime before toString, so the expected strings can end with a fixed "time
     * null".
     */
    private fun savedBoiler() = Settings.getBoiler(app)!!.apply { updatedTime = null }.toString()
    // endregion

    // region Jobs
    @Test
    fun launcherStartsMainWhichAsksPermissionsInTurnThenThePhone() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Explains permissions first; its positive button asks RECEIVE_SMS, then SEND_SMS, and
        // only after both asks for the phone.
        assertEquals(string(R.string.need_permission), message())
        press()
        assertEquals(RECEIVE_SMS, shadowOf(main).lastRequestedPermission.requestedPermissions[0])
        answer(main, true)
        assertEquals(SEND_SMS, shadowOf(main).lastRequestedPermission.requestedPermissions[0])
        answer(main, true)
        assertEquals(string(R.string.need_phone), message())
    }

    @Test
    fun phoneDialogShapesTheNumberSavesItAndPicksTheOnlySim() {
        // READ_PHONE_STATE is left out, because it is requested after the number is saved.
        shadowOf(app).grantPermissions(RECEIVE_SMS, SEND_SMS)
        sims("MTS")
        val main = main().get()
        press()
        val editText = dialog().findViewById<EditText>(R.id.editText)!!
        "79123456789".forEach { editText.append(it.toString()) }
        assertEquals(phone, editText.text.toString())
        press()
        assertEquals(phone, Settings.getPhone(app))
        assertEquals(READ_PHONE_STATE, shadowOf(main).lastRequestedPermission.requestedPermissions[0])
        answer(main, true)
        // The only SIM is picked without a chooser, so its id 1 is stored.
        assertEquals(1, Settings.selectedSubscriptionId)
        assertEquals(string(R.string.phone_changed_request_data), message())
    }

    @Test
    fun sendButtonSendsThePendingRequestKeptAcrossPauseAndResume() {
        setUpUser()
        // The pending request lives in Settings, so pause and resume keep it, and it is cleared
        // once sent.
        Settings.setNeedGSms(app, true)
        val controller = main()
        controller.pause().resume()
        tap(controller.get(), R.id.floatingActionButton)
        assertEquals(phone, sent().destinationAddress)
        assertEquals("g?", sent().text)
        assertEquals(string(R.string.send_sms), toast())
        controller.pause()
        assertFalse(Settings.isNeedGSms(app))
    }

    @Test
    fun moduleReplyFromTheSavedNumberIsSavedAndAnnounced() {
        // No activity is running here, so the SMS receiver alone saves the reply; the saved number
        // is formatted while the sender is "+79123456789".
        Settings.setPhone(app, phone)
        GsmModule.send(GsmModule.REPLY)
        // REPLY carries ranges but no current temperatures, so tvozdNow and tvodaNow stay empty.
        assertEquals("volt 1; kotel 0; nasos 1; tstat 1; termostat +20/+25; tvozdNow ; tvozdRange +10/+35; " +
                "tvodaNow ; tvoda +5/+60; tinfo 1; info 1; ohrana ; constT 30;  constKontrol 1; constSignal 15; " +
                "time null", savedBoiler())
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == Constants.ACTION_INCOME_SMS })
    }

    @Test
    fun openMainScreenShowsEachReplyAsItArrives() {
        setUpUser()
        val main = main().get()
        GsmModule.send(GsmModule.REPLY)
        assertTrue(text(main, R.id.tvUpdate).isNotEmpty())
        assertEquals("ВЫКЛ", text(main, R.id.tvBoilerValue))
        assertEquals("OK", text(main, R.id.tvNetValue))
        // Progress 1 matches the saved "+20/+25" range; elsewhere 2 sends "+25/+30" and 0 sends
        // "+15/+20", five degrees per step.
        assertEquals(1, main.findViewById<SeekBar>(R.id.seekBar).progress)
        assertTrue(main.findViewById<SwitchCompat>(R.id.swNotifications).isChecked)

        // A plain status reply that arrives while the screen is open updates the views at once.
        GsmModule.send("Kotel=VKL\nOhrana OK\nT.Vozduh=-5(+20/+25)\nT.Voda=+58(+5/+60)\n220=NET")
        // The plus sign is dropped from "+58", while a minus is kept in "-5".
        assertEquals("-5", text(main, R.id.tvAirTempValue))
        assertEquals("58", text(main, R.id.tvRadTempValue))
        assertEquals("ВКЛ", text(main, R.id.tvBoilerValue))
        assertEquals("НЕТ", text(main, R.id.tvNetValue))
        assertTrue(main.findViewById<SwitchCompat>(R.id.swOnOff).isChecked)
        assertEquals("OK", text(main, R.id.tvSecurityValue))

        // Turning security notifications off replaces the shown status with the secutity_off text.
        main.findViewById<SwitchCompat>(R.id.swSecurityNotif).isChecked = false
        assertEquals(string(R.string.secutity_off), text(main, R.id.tvSecurityValue))
    }

    @Test
    fun sendButtonSendsTheSettingsOnTheScreen() {
        setUpUser()
        GsmModule.send(GsmModule.REPLY)
        val main = main().get()
        main.findViewById<SeekBar>(R.id.seekBar).progress = 2
        main.findViewById<SwitchCompat>(R.id.swOnOff).isChecked = true
        tap(main, R.id.floatingActionButton)
        // Everything except the thermostat range comes from the saved REPLY; termostat is placed
        // after t.voda in the sent text.
        assertEquals("t.inform:1\nKotel/Nasos:0/1\nt.vozd:+10/+35\nt.voda:+5/+60\ntermostat:+25/+30\ntstat:1\n" +
                "inform:1\nT=30\nKontrol_2/3=1\n220=1\nsignal=15", sent().text)
    }

    @Test
    fun menuOpensSettingsAndUpReturnsToMainWithTheNewPhone() {
        setUpUser()
        val controller = main()
        val main = controller.get()
        shadowOf(main).clickMenuItem(R.id.action_settings)
        // nextStartedActivity consumes the intent, so each call sees a new start.
        val toSettings = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, toSettings.component!!.className)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, toSettings).setup().get()
        // Changes the number behind SettingsActivity, so the assertion below proves that the new
        // intent re-reads it.
        Settings.setPhone(app, "+7 (912) 000 00 00")
        // Up leaves through the framework's navigateUpTo, which only a device carries out.
        assertTrue(settings.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        val up = settings.supportParentActivityIntent!!
        assertEquals(MainActivity::class.java.name, up.component!!.className)
        // Delivers the up intent to the existing MainActivity rather than building a new one.
        controller.newIntent(up)
        assertEquals("+7 (912) 000 00 00", main.mPhoneNumber)
    }

    @Test
    fun changeSimListsTheActiveSimsAndShowsTheChosenCarrier() {
        // A null list means no SIMs; the toast appears only after the permission request is
        // answered.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(null)
        val settings = settings()
        tap(settings, R.id.llChangeSim)
        answer(settings, true)
        assertEquals(string(R.string.no_available_sims), toast())

        sims("MTS", "Beeline")
        tap(settings, R.id.llChangeSim)
        // Confirming without picking a row stores -1.
        press()
        assertEquals(-1, Settings.selectedSubscriptionId)
        tap(settings, R.id.llChangeSim)
        // Position 1 is the second SIM, id 2.
        dialog().listView.performItemClick(null, 1, 1)
        press()
        assertEquals(2, Settings.selectedSubscriptionId)
        assertEquals("Beeline", text(settings, R.id.tvSimValue))
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.tvSimValue).visibility)
    }

    @Test
    fun manualAndAboutOpenTheModulePage() {
        val settings = settings()
        for (row in intArrayOf(R.id.llManual, R.id.llAbout)) {
            tap(settings, row)
            val intent = shadowOf(settings).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Constants.URL, intent.dataString)
        }
    }

    @Test
    fun boilerVersionRowShowsTheVersion() {
        tap(settings(), R.id.llBoilerVersion)
        // The version is appended after a space, as "1.0".
        assertEquals(string(R.string.boiler_version) + " 1.0", message())
    }
    // endregion

    // region Rules, branches and error paths
    @Test
    fun deniedPermissionShowsWhyAndClosesTheScreen() {
        val main = main().get()
        // No permissions are granted, so the positive button starts a request that is denied
        // below.
        press()
        answer(main, false)
        assertEquals(string(R.string.need_permission_receive), toast())
        assertTrue(main.isFinishing)
    }

    @Test
    fun settingsPhoneRowChangesTheNumberAndItsRequestButtonSendsG() {
        setUpUser()
        val settings = settings()
        tap(settings, R.id.llPhone)
        val editText = dialog().findViewById<EditText>(R.id.editText)!!
        assertEquals(phone, editText.text.toString())
        // Two digits short of a full number, so it is refused and the saved phone is kept.
        editText.setText("+7 (912) 000 00")
        press()
        assertEquals(string(R.string.incorrect_phone_number), toast())
        assertEquals(phone, Settings.getPhone(app))

        tap(settings, R.id.llPhone)
        dialog().findViewById<EditText>(R.id.editText)!!.setText("+7 (912) 000 00 00")
        press()
        // Saving opens a second dialog, whose positive button sends the "g?" request to the new
        // number.
        press()
        assertEquals("+7 (912) 000 00 00", sent().destinationAddress)
        assertEquals("g?", sent().text)
        assertEquals(string(R.string.g_sms_sent), toast())

        // With no SIMs, saving the number is refused and the old one stays.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(null)
        tap(settings, R.id.llPhone)
        dialog().findViewById<EditText>(R.id.editText)!!.setText(phone)
        press()
        assertEquals(string(R.string.no_available_sims), toast())
        assertEquals(phone, Settings.getPhone(app))
    }

    @Test
    fun unreadableStateShowsItsToast() {
        setUpUser()
        main()
        GsmModule.send("termostat")
        assertEquals(string(R.string.can_not_read_this_message), toast())
        // A thermostat value without its range is also unreadable; the count of 2 covers both
        // toasts shown since the test began.
        GsmModule.send(GsmModule.REPLY.replace("+20/+25", "+25"))
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun sendButtonNeedsAPhoneThenASimThenTheSavedState() {
        shadowOf(app).grantPermissions(RECEIVE_SMS, SEND_SMS, READ_PHONE_STATE)
        // With no phone saved, the check stops at the first step.
        tap(main().get(), R.id.floatingActionButton)
        assertEquals(string(R.string.need_phone), toast())

        Settings.setPhone(app, phone)
        sims("MTS", "Beeline")
        tap(main().get(), R.id.floatingActionButton)
        // Two SIMs open a chooser, and the choice is stored before the missing-state toast.
        dialog().listView.performItemClick(null, 1, 1)
        press()
        assertEquals(2, Settings.selectedSubscriptionId)
        assertEquals(string(R.string.not_required_data), toast())
    }

    @Test
    fun plainReplyIsMergedWithTheSavedState() {
        // A saved number with a leading 8 still matches the "+7" sender.
        Settings.setPhone(app, "89123456789")
        GsmModule.send(GsmModule.REPLY)
        // Fields in the plain reply overwrite the saved ones, and the others keep REPLY values:
        // "Tstat=ON/20/30C" fills tstat and termostat, and "T.Vozduh=+23(+20/+25)" fills tvozdNow
        // 23 and tvozdRange.
        GsmModule.send("Kotel=VKL\nNasos=ON\nOhrana TREVOGA\nInfo=DA\nT.Vozduh=+23(+20/+25)\nTstat=ON/20/30C\n220=DA")
        assertEquals("volt DA; kotel VKL; nasos ON; tstat ON; termostat 20/30C; tvozdNow 23; tvozdRange +20/+25; " +
                "tvodaNow ; tvoda +5/+60; tinfo 1; info DA; ohrana Тревога; constT 30;  constKontrol 1; " +
                "constSignal 15; time null", savedBoiler())
        // An empty Ohrana status keeps the previous one, while Kotel is replaced.
        GsmModule.send("Kotel=VYKL\nOhrana ")
        assertTrue(savedBoiler().contains("kotel VYKL;") && savedBoiler().contains("ohrana Тревога;"))
    }

    @Test
    fun smsFromAnotherNumberOrWithNoSavedPhoneIsIgnored() {
        // The first reply arrives with no saved phone and the second from another number; neither
        // is saved or announced.
        GsmModule.send(GsmModule.REPLY)
        Settings.setPhone(app, phone)
        GsmModule.send(GsmModule.REPLY, "+79990000000")
        assertNull(Settings.getBoiler(app))
        assertTrue(shadowOf(app).broadcastIntents.none { it.action == Constants.ACTION_INCOME_SMS })
    }

    @Test
    fun outSmsNeedsTheSavedConstantsAndMapsTheMainsValue() {
        val boiler = Boiler().apply {
            infoCondition = "DA"; constTCondition = "30"; constKontrolCondition = "1"
            constSignalCondition = "15"; constVoltCondition = "DA"
        }
        assertEquals("t.inform:0\nKotel/Nasos:0/0\nt.vozd:+10/+35\nt.voda:+5/+60\ntermostat:+15/+20\ntstat:0\n" +
                "inform:0\nT=30\nKontrol_2/3=1\n220=1\nsignal=15", Util.getOutSms(boiler, 0, false, false, false))
        boiler.constVoltCondition = "NET"
        assertTrue(Util.getOutSms(boiler, 0, false, false, false).contains("\n220=0\n"))
        boiler.constSignalCondition = null
        // A missing signal constant, or a null boiler, yields an empty text.
        assertEquals("", Util.getOutSms(boiler, 0, true, true, true))
        assertEquals("", Util.getOutSms(null, 0, true, true, true))
    }

    @Test
    fun phoneNumbersMatchInAnyFormatWithALeading7Or8() {
        // Formatting is ignored and a leading 7 or 8 counts as the same; the last case differs
        // only in its final digit.
        assertTrue(Util.checkPhoneNumbers("79123456789", "+7 (912) 345-67-89"))
        assertTrue(Util.checkPhoneNumbers("89123456789", "+79123456789"))
        assertTrue(Util.checkPhoneNumbers("79123456789", "89123456789"))
        assertFalse(Util.checkPhoneNumbers("79123456789", "+79123456780"))
    }

    @Test
    fun temperatureKeepsItsSignAndDecimalPointAndDropsPlusAndUnit() {
        // A minus sign and a decimal point are kept, while a plus and "°C" are dropped; the range
        // is returned unchanged.
        assertArrayEquals(arrayOf("23", "+20/+25"), Util.getTemperature("+23(+20/+25)"))
        assertArrayEquals(arrayOf("-1.9", "+20/+25"), Util.getTemperature("-1.9°C(+20/+25)"))
        assertArrayEquals(arrayOf("5", "+5/+60"), Util.getTemperature("5(+5/+60)"))
    }

    @Test
    fun phoneFilterTakesOnlyWhatFitsTheTemplate() {
        // Filters the typed text against the current text, with the cursor at its end; in these
        // cases null keeps the keystroke, an empty string drops it and any other string replaces
        // it.
        fun type(typed: String, before: String) = Util.getCharSequence(typed, SpannedString(before), before.length)
        assertEquals("", type("a", ""))
        assertNull(type("+", ""))
        assertNull(type("8", ""))
        // After "+7", a space is widened to " (", and after "8" a digit is prefixed with it, both
        // to fit the template.
        assertEquals(" (", type(" ", "+7"))
        assertEquals(" (9", type("9", "8"))
        assertEquals("", type("x", "+7 (9"))
        // A complete number, with either prefix, takes no more digits.
        assertEquals("", type("0", "+7 (912) 345 67 89"))
        assertEquals("", type("0", "8 (912) 345 67 89"))
    }
    // endregion
}
