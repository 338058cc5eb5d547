/*
 * Holds one boiler status as a set of public string fields that other code fills in. toString
 * joins them into a single line of labelled, semicolon-separated values ending with the update
 * time. isConditionOn reports whether boilerCondition reads as switched on.
 */
package com.fenvarel.myboiler.model;

public class Boiler {

    public String boilerCondition;
    public String constKontrolCondition;
    public String constSignalCondition;
    public String constTCondition;
    public String constVoltCondition;
    public String infoCondition;
    public String nasosCondition;
    public String ohranaCondition;
    public String tInfoNotifCondition;
    public String tVodaNowCondition;
    public String tVodaRangeCondition;
    public String tVozdNowCondition;
    public String tVozdRangeCondition;
    public String termostatRangeCondition;
    public String tstatCondition;
    public String updatedTime;

    @Override
    public String toString() {
        // String concatenation prints any field that was never set as the text "null" instead of
        // throwing.
        return  "volt " + constVoltCondition +
                "; kotel " + boilerCondition +
                "; nasos " + nasosCondition +
                "; tstat " + tstatCondition +
                "; termostat " + termostatRangeCondition +
                "; tvozdNow " + tVozdNowCondition +
                "; tvozdRange " + tVozdRangeCondition +
                "; tvodaNow " + tVodaNowCondition +
                "; tvoda " + tVodaRangeCondition +
                "; tinfo " + tInfoNotifCondition +
                "; info " + infoCondition +
                "; ohrana " + ohranaCondition +
                "; constT " + constTCondition +
                ";  constKontrol " + constKontrolCondition +
                "; constSignal " + constSignalCondition +
                "; time " + updatedTime;

    }

    public boolean isConditionOn() {
        // The match is exact and case-sensitive, so only "VKL" or "ON" count as on; a null
        // boilerCondition throws a NullPointerException here.
        return boilerCondition.equals("VKL") || boilerCondition.equals("ON");
    }

}
