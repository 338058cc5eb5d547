/*
 * Static helpers. One compares phone numbers, and one splits a temperature reading into its
 * current value and the value in parentheses. One builds a multi-line settings text from a Boiler
 * and UI choices, and one shapes typed input into a phone-number layout. The helpers share no
 * state and can be called in any order.
 */
package com.fenvarel.myboiler.util;

import android.text.Spanned;

import com.fenvarel.myboiler.model.Boiler;

public class Util {

  public static boolean checkPhoneNumbers(String savePhoneNumber, String phoneNumber) {
    // Only the incoming number is reduced to digits; savePhoneNumber is compared as given, so it
    // must already be digits only.
    String pNumber = phoneNumber.replaceAll("[^\\d]", "");

    if (pNumber.equals(savePhoneNumber)) return true;
    // A leading 7 is turned into 8 on both sides, so "+7 912 345" (digits "7912345") matches a
    // saved "8912345".
    if (!pNumber.isEmpty() && pNumber.charAt(0) == '7') {
      pNumber = pNumber.replaceFirst("7", "8");
    }
    if (!savePhoneNumber.isEmpty() && savePhoneNumber.charAt(0) == '7') {
      savePhoneNumber = savePhoneNumber.replaceFirst("7", "8");
    }

    return savePhoneNumber.equals(pNumber);
  }

  public static String[] getTemperature(String temperature) {
    // The text must contain "(", or reading index 1 throws; for example "+23.5C(2)" splits into
    // "+23.5C" and "2)", giving "23.5" and "2".
    String[] temperatureString = temperature.split("[(]");

    String nowTemperatureString = temperatureString[0];
    // A one-character reading is kept as is, while a longer one loses its plus sign and any unit,
    // keeping a minus sign and a decimal point.
    if (nowTemperatureString.length() > 1) {
      nowTemperatureString = nowTemperatureString.replaceAll("[^\\d.-]", "");
    }
    String gysterezisTemperatureString = temperatureString[1].replace(")", "");

    return new String[]{nowTemperatureString, gysterezisTemperatureString};
  }

  public static String getOutSms(Boiler boiler, int seekBarProgress, boolean isNotificate, boolean isOnBoiler, boolean isSecurityNotif) {

    // Unless the boiler and all five fields read below are non-null, an empty string is returned.
    if (boiler != null &&
            boiler.infoCondition != null && boiler.constTCondition != null &&
            boiler.constKontrolCondition != null && boiler.constVoltCondition != null &&
            boiler.constSignalCondition != null) {

      // Each seekbar step moves a 5-degree window; progress 0 gives 20 and "+15/+20", progress 2
      // gives 30 and "+25/+30".
      int termostatStart = (4 + seekBarProgress) * 5;
      String termostatRangeString = "+" + (termostatStart -5) + "/+" + termostatStart;

      // These two ranges are fixed and do not depend on the boiler or the arguments.
      String Tvoz = "+10/+35";
      String Tvoda = "+5/+60";

      StringBuilder sb = new StringBuilder();
      sb
              .append("t.inform").append(":");
      if (isNotificate) sb.append("1");
      else sb.append("0");
      sb.append("\n");

      sb

              .append("Kotel/Nasos").append(":")
              .append("0").append("/");
      // The first Kotel/Nasos value is always 0; the second, like tstat below, is 1 only when
      // isOnBoiler is true.
      if (isOnBoiler) sb.append("1");
      else sb.append("0");
      sb.append("\n");

      sb
              .append("t.vozd").append(":")
              .append(Tvoz).append("\n");

      sb
              .append("t.voda").append(":")
              .append(Tvoda).append("\n");

      sb
              .append("termostat").append(":")
              .append(termostatRangeString).append("\n");

      sb      .append("tstat").append(":");
      if (isOnBoiler) sb.append("1");
      else sb.append("0");
      sb.append("\n");
            sb.append("inform").append(":");
      if (isSecurityNotif) sb.append("1");
      else sb.append("0");
      sb.append("\n");

      sb        .append("T").append("=").append(boiler.constTCondition).append("\n");
      sb        .append("Kontrol_2/3").append("=").append(boiler.constKontrolCondition).append("\n");
      sb        .append("220").append("=");
      // A multi-character value is reduced to a flag, with "DA" as 1 and anything else as 0, while
      // a single character is copied as is.
      if (boiler.constVoltCondition.length() > 1) {
        if (boiler.constVoltCondition.equals("DA")) sb.append("1");
        else sb.append("0");
      } else {
        sb.append(boiler.constVoltCondition);
      }
      sb.append("\n");

      // The last line has no trailing newline.
      sb        .append("signal").append("=").append(boiler.constSignalCondition);

      return sb.toString();
    } else return "";
  }

  // Input filter that shapes a typed phone number into the form +7 (XXX) XXX XX XX
  public static CharSequence getCharSequence(CharSequence source, Spanned dest, int dend) {

        // With a leading '+', the full layout "+7 (XXX) XXX XX XX" spans positions 0 to 17;
        // without it, the text is one character shorter, so one more position is allowed.
        boolean startsWithPlus = (dest.length() > 0) ? (dest.charAt(0) == '+') : false;

        if (startsWithPlus) {
            // Returning "" drops the typed text and null keeps it unchanged, as an Android
            // InputFilter expects.
            if (dend > 17) return "";
        } else {
            if (dend > 16) return "";
        }

        if (source.length() > 0) {

            // Only the first typed character is checked, so a paste is judged by its first
            // character.
            final char currentSymbol = source.charAt(0);
            // Without a '+', every non-zero position is shifted by one onto the '+' layout; for
            // example, typing after "8" at dend 1 is handled as position 2.
            final int lastPosition = (dend != 0) ? dend + ((startsWithPlus) ? 0 : 1) : dend;

            switch (lastPosition) {
                case 0: // first character
                    // A leading digit 7 is given a '+' in front, and any other digit is kept; a
                    // non-digit is kept only if it is '+' or part of a multi-character paste.
                    if (Character.isDigit(currentSymbol)) {
                        return (source.equals("7")) ? "+" + source : null;
                    } else {
                        return (source.equals("+") || source.length() > 1) ? null : "";
                    }
                // Positions 2, 3, 7, 8, 12 and 15 hold separators, so a digit typed there gets the
                // missing separator put in front of it.
                case 2:
                    if (Character.isDigit(currentSymbol)) {
                        return " (" + source;
                    } else {
                        return (source.equals(" ") || source.equals("(")) ? " (" : "";
                    }
                case 3:
                    if (Character.isDigit(currentSymbol)) {
                        return "(" + source;
                    } else {
                        return (source.equals("(")) ? source : "";
                    }
                case 7:
                    if (Character.isDigit(currentSymbol)) {
                        return ") " + source;
                    } else {
                        return (source.equals(")") || source.equals(" ")) ? ") " : "";
                    }
                case 8:
                case 12:
                case 15: {
                    if (Character.isDigit(currentSymbol)) {
                        return " " + source;
                    } else {
                        return (source.equals(" ")) ? source : "";
                    }
                }
                // These positions hold digits only.
                case 1:
                case 4:
                case 5:
                case 6:
                case 9:
                case 10:
                case 11:
                case 13:
                case 14:
                case 16:
                case 17: {
                    if (Character.isDigit(currentSymbol)) {
                        return null;
                    } else {
                        return "";
                    }
                }
            }
        }

        // An empty source, as in a deletion, is accepted unchanged.
        return null;
    }


}
