package com.fenvarel.myboiler

import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import android.telephony.PhoneNumberUtils

import com.android.internal.telephony.GsmAlphabet

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the boiler's GSM module on the far side of SMS: its reply reaches the app as the radio
 * delivers it, SMS_RECEIVED with a GSM deliver PDU.
 */
object GsmModule {
    const val NUMBER = "+79123456789"
    const val REPLY = "termostat:+20/+25\nt.inform:1\nKotel/Nasos:0/1\nt.vozd:+10/+35\nt.voda:+5/+60\n" +
            "tstat:1\ninform:1\nT=30\nKontrol_2/3=1\n220=1\nsignal=15"

    fun send(body: String, from: String = NUMBER) {
        // No service centre, SMS-DELIVER, the sender, protocol 0, 7-bit text, a time stamp, the text
        val pdu = byteArrayOf(0, 4, from.count { it.isDigit() }.toByte()) +
                PhoneNumberUtils.numberToCalledPartyBCD(from) +
                byteArrayOf(0, 0, 0x62, 0x21, 0x81.toByte(), 0x01, 0x30, 0, 0x21) +
                GsmAlphabet.stringToGsm7BitPacked(body)
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", arrayOf<Any>(pdu))
                .putExtra("format", "3gpp"))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
