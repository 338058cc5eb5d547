/*
 * Turns incoming SMS messages from the configured phone number into a stored Boiler state.
 * onReceive rebuilds each message from the broadcast's PDUs and skips senders that fail
 * Util.checkPhoneNumbers. For the rest it stamps the time and picks a parser: parseGSms when the
 * body contains "termostat", otherwise parseSms, which also fills gaps from the previously saved
 * Boiler. After each accepted message the Boiler is saved through Settings.setBoiler and an
 * ACTION_INCOME_SMS broadcast is sent. One Boiler instance is reused for all PDUs of a broadcast,
 * so later parts overwrite fields set by earlier ones.
 */
package com.fenvarel.myboiler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.fenvarel.myboiler.model.Boiler;
import com.fenvarel.myboiler.util.Settings;
import com.fenvarel.myboiler.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class SMSReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every character except digits and dots is removed, e.g. "+12 (34) 5-6" becomes "123456".
        // An empty result means no number is set, and then every message is ignored.
        String phone = Settings.getPhone(context).replaceAll("[^\\d.]", "");
        if (phone.length() > 0){
            //---get the SMS message passed in---
            Bundle bundle = intent.getExtras();
            String format = Constants.EMPTY;
            // Compiled once and passed to both parsers, which split the body into lines with it.
            final Pattern pattern = Pattern.compile("\n");
            //---retrive the SMS message received---
            if (bundle != null) {
                // From API 23 the broadcast carries a "format" extra (3gpp or 3gpp2), which the
                // two-argument createFromPdu needs. Older versions use the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    format = bundle.getString("format");
                }
                Object[] pdus = (Object[]) bundle.get("pdus");
                if (pdus != null) {
                    SmsMessage[] msgs = new SmsMessage[pdus.length];
                    Boiler boiler = new Boiler();
                    for (int i=0; i<msgs.length; i++) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
                        else
                            msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        if (Util.checkPhoneNumbers(phone, msgs[i].getOriginatingAddress())) {// сообщение пришло с того телефона, какой ожидали
                            // Formats as day.month.two-digit-year, then the quoted word copied
                            // verbatim, then 24-hour hours:minutes, in the device's default
                            // locale.
                            boiler.updatedTime = new SimpleDateFormat("dd.MM.yy 'в' HH:mm", Locale.getDefault()).format(new Date());
                            String body = msgs[i].getMessageBody();
                            // обработка, в зависимости от текста сообщения
                            if (isGSms(body))
                                parseGSms(boiler, body, pattern); // сообщение с данными от GSM КОТЕРМ !!!
                            else
                                parseSms(boiler, body, pattern, Settings.getBoiler(context)); // сообщение от ПРОСТОГО ТЕЛЕФОНА !!!

                            // запомним данные о котле
                            Settings.setBoiler(context, boiler);
                            // выслать широковещательное сообщение о пришествии данных
                            context.sendBroadcast(new Intent(Constants.ACTION_INCOME_SMS));
                        }
                    }
                }
            }
        }
    }

    /**
     * A body that contains "termostat" anywhere goes only to parseGSms, even if it also holds
     * lines in the other format.
     */
    private boolean isGSms(String body) {
        return body.contains(Constants.OUT_TERMOSTAT);
    }

    /**
     * Reads lines of the form "Key=value" or "Key value". Fields that no line in this message sets
     * are copied from boilerOld at the end. The T, Kontrol and Signal fields are always taken from
     * boilerOld, because this format never sets them.
     */
    private void parseSms(Boiler boiler, String body, Pattern pattern, Boiler boilerOld){
        // "Kotel=on" splits into ["Kotel","on"]. Only the second token is kept, so for "Info=a b"
        // the stored value is "a".
        final Pattern newPattern = Pattern.compile("[= ]");
        String[] stringArray, values;
        String value;
        String[] strings = pattern.split(body);

        // предустановка сохраненных постоянных данных
        boiler.constTCondition = boilerOld.constTCondition;
        boiler.constKontrolCondition = boilerOld.constKontrolCondition;
        boiler.constSignalCondition = boilerOld.constSignalCondition;

        for(String s : strings){
            // Ohrana lines are split on any whitespace instead, so "Ohrana OK" yields "OK". A line
            // with no value leaves ohranaCondition null, and it is refilled from boilerOld below.
            if (s.startsWith(Constants.IN_OHRANA)){
                Pattern spacePattern = Pattern.compile("\\s");
                stringArray = spacePattern.split(s);
                value = stringArray.length > 1 ? stringArray[1] : Constants.EMPTY; // ОК / ТРЕВОГА
                if (!TextUtils.isEmpty(value)) {
                    boiler.ohranaCondition = value.equals(Constants.OK) ? Constants.OK : Constants.ALARM;
                }
            } else {
                stringArray = newPattern.split(s);
                // A key with no value (a single token) is skipped, so its field stays null and is
                // refilled from boilerOld.
                if (stringArray.length > 1)
                    switch (stringArray[0]){
                        case Constants.IN_KOTEL:
                            boiler.boilerCondition = stringArray[1];
                            break;
                        case Constants.IN_NASOS:
                            boiler.nasosCondition = stringArray[1];
                            break;
                        case Constants.IN_INFO:
                            boiler.infoCondition = stringArray[1];
                            break;
                        case Constants.IN_T_STAT:
                            // format: to_stat/e_stat
                            value = stringArray[1].replaceFirst("/", " ");
                            values = value.split(" ");
                            boiler.tstatCondition = values[0];
                            boiler.termostatRangeCondition = values[1];
                            break;
                        case Constants.IN_T_VOZDUH:
                            // format: -1.9°C/20°C
                            values = Util.getTemperature(stringArray[1]);
                            boiler.tVozdNowCondition = values[0];
                            boiler.tVozdRangeCondition = values[1];
                            break;
                        case Constants.IN_T_VODA:
                            // format: 58°C/60°C
                            values = Util.getTemperature(stringArray[1]);
                            boiler.tVodaNowCondition = values[0];
                            boiler.tVodaRangeCondition = values[1];
                            break;
                        // The key is the text before the first '=' or space, so a line such as
                        // "220=ok" matches here.
                        case Constants.VOLT:
                            boiler.constVoltCondition = stringArray[1];
                            break;
                        case Constants.IN_T_INFO:
                            boiler.tInfoNotifCondition = stringArray[1];
                            break;

                    }
            }
        }

        // проверка на наличие текущих данных
        if (boiler.constVoltCondition == null) boiler.constVoltCondition = boilerOld.constVoltCondition;
        if (boiler.boilerCondition == null) boiler.boilerCondition = boilerOld.boilerCondition;
        if (boiler.termostatRangeCondition == null) boiler.termostatRangeCondition = boilerOld.termostatRangeCondition;
        if (boiler.tVozdNowCondition == null) boiler.tVozdNowCondition = boilerOld.tVozdNowCondition;
        if (boiler.tVozdRangeCondition == null) boiler.tVozdRangeCondition = boilerOld.tVozdRangeCondition;
        if (boiler.tVodaNowCondition == null) boiler.tVodaNowCondition = boilerOld.tVodaNowCondition;
        if (boiler.tVodaRangeCondition == null) boiler.tVodaRangeCondition = boilerOld.tVodaRangeCondition;
        if (boiler.tInfoNotifCondition == null) boiler.tInfoNotifCondition = boilerOld.tInfoNotifCondition;
        if (boiler.infoCondition == null) boiler.infoCondition = boilerOld.infoCondition;
        if (boiler.tstatCondition == null) boiler.tstatCondition = boilerOld.tstatCondition;
        if (boiler.nasosCondition == null) boiler.nasosCondition = boilerOld.nasosCondition;
        if (boiler.ohranaCondition == null) boiler.ohranaCondition = boilerOld.ohranaCondition;
    }


    /**
     * Reads "key=value" or "key:value" lines from the module's reply. Unlike parseSms it does not
     * consult the saved Boiler, so any field this message lacks stays null in the saved state
     * unless an earlier PDU of the same broadcast set it.
     */
    private void parseGSms(Boiler boiler, String body, Pattern pattern){
        Pattern newPattern = Pattern.compile("[=:]");
        String[] values;
        String[] strings = pattern.split(body);
        // Set to empty rather than null, so this message never carries over an old Ohrana state.
        boiler.ohranaCondition = Constants.EMPTY; // для режима работы через GSM - это игнорируется !!!

        for(String s : strings){
            // "t.vozd:20" splits into ["t.vozd","20"]. Only the second token is used, so a value
            // that itself contains ':' or '=' is cut at that character.
            values = newPattern.split(s);
            if (values.length > 1)
                switch (values[0]){
                    case Constants.OUT_T:
                        boiler.constTCondition = values[1];
                        break;
                    case Constants.VOLT:
                        boiler.constVoltCondition = values[1];
                        break;
                    case Constants.OUT_KONTROL:
                        boiler.constKontrolCondition = values[1];
                        break;
                    case Constants.OUT_TERMOSTAT:
                        boiler.termostatRangeCondition = values[1];
                        // the termostat line also sets tstatCondition
                    case Constants.OUT_T_STAT:
                        boiler.tstatCondition = values[1];
                        break;
                    case Constants.OUT_KOTEL_NASOS:
                        // format: off/off
                        String[] kotelNasos = values[1].split("/");
                        boiler.boilerCondition = kotelNasos[0];
                        boiler.nasosCondition = kotelNasos[1];
                        break;
                    case Constants.OUT_INFORM:
                        boiler.infoCondition = values[1];
                        break;
                    case Constants.OUT_T_VOZDUH:
                        // This format reports only the set range, so the current temperature is
                        // cleared to empty instead of being kept from earlier data.
                        boiler.tVozdNowCondition = Constants.EMPTY;
                        boiler.tVozdRangeCondition = values[1];
                        break;
                    case Constants.OUT_T_VODA:
                        boiler.tVodaNowCondition = Constants.EMPTY;
                        boiler.tVodaRangeCondition = values[1];
                        break;
                    case Constants.OUT_SIGNAL:
                        boiler.constSignalCondition = values[1];
                        break;
                    case Constants.OUT_T_INFORM:
                        boiler.tInfoNotifCondition = values[1];
                        break;
                }
        }
    }
}
