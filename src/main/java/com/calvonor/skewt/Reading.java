/*
 * Parses one fixed-width sounding row of 7-character columns from offset 7, in order: pressure in
 * tenths, height, temperature and dew point in tenths, then wind direction and speed.
 */
package com.calvonor.skewt;

class Reading {
    public Reading(String data) {
        Pressure = MyUtils.ReadInt(data.substring(7,14)) / 10.0;
        Height = MyUtils.ReadInt(data.substring(14,21));

        Temp = MyUtils.ReadInt(data.substring(21,28)) / 10.0;
        DewPt = MyUtils.ReadInt(data.substring(28,35)) / 10.0;
        WindDir = MyUtils.ReadInt(data.substring(35,42));
        WindSpd = MyUtils.ReadInt(data.substring(42,49));
    }
    public boolean isValidTempDewPt() {
        // A 99999 field from ReadInt becomes 9999.9 after dividing by 10, hence both sentinels.
        return (Pressure>0 && Pressure!=9999.9) &&
                (Height>0 && Height!=99999) &&
                (Temp!=9999.9) &&
                (DewPt!=9999.9);
    }
    public boolean isValidWind() {
        return (Pressure>0 && Pressure!=9999.9) &&
                (Height>0 && Height!=99999) &&
                (WindDir!=99999) &&
                (WindSpd!=99999);
    }

    double  Pressure;       // in mBar
    double  Temp,DewPt;     // in C
    int     Height;         // in metres
    int     WindDir,WindSpd; // in degrees, kts
}
