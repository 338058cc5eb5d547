/*
 * Shared string constants for the SMS handling: the line keys that SMSReceiver matches at the
 * start of each line of an incoming message, a few status values, and the broadcast action sent
 * once parsed data is saved. The OUT_ keys are compared in parseGSms after a line is split on '='
 * or ':', the IN_ keys in parseSms after a split on '=' or a space. VOLT is matched by both
 * parsers.
 */
package com.fenvarel.myboiler;

public class Constants {

    public static final String URL = "http://koterm.ru/catalog/gsm_moduli_upravleniya_kotlami_otopleniya/gsm_koterm_2_0_/";

    public static final String NO = "НЕТ";
    public static final String ON = "ВКЛ";
    public static final String OFF = "ВЫКЛ";
    public static final String OK = "OK";
    public static final String DA = "DA";
    public static final String VKL = "VKL";
    public static final String DA_1 = "1";
    public static final String EMPTY = "";
    /**
     * parseSms stores ALARM for any non-empty Ohrana value that is not exactly OK, so an
     * unexpected reply also shows as an alarm.
     */
    public static final String ALARM = "Тревога";
    public static final String NET_0 = "0";
    public static final String VOLT = "220";
    public static final String FIRST_SMS = "g?";
    /**
     * SMSReceiver broadcasts an Intent with this action after each accepted message has been
     * saved.
     */
    public static final String ACTION_INCOME_SMS = "com.fenvarel.myboiler.INCOME";

    public static final String OUT_T = "T";
    public static final String OUT_KONTROL = "Kontrol_2/3";
    /**
     * Besides being a line key, this text marks a whole message as the module format: isGSms
     * checks whether the body contains it anywhere.
     */
    public static final String OUT_TERMOSTAT = "termostat";
    public static final String OUT_T_INFORM = "t.inform";
    public static final String OUT_T_STAT = "tstat";
    public static final String OUT_KOTEL_NASOS = "Kotel/Nasos";
    public static final String OUT_INFORM = "inform";
    public static final String OUT_T_VOZDUH = "t.vozd";
    public static final String OUT_T_VODA = "t.voda";
    public static final String OUT_SIGNAL = "signal";

    public static final String IN_KOTEL = "Kotel";
    public static final String IN_NASOS = "Nasos";
    public static final String IN_OHRANA = "Ohrana";
    public static final String IN_INFO = "Info";
    public static final String IN_T_VOZDUH = "T.Vozduh";
    public static final String IN_T_VODA = "T.Voda";
    public static final String IN_T_STAT = "Tstat";
    public static final String IN_T_INFO = "T.info";

}
