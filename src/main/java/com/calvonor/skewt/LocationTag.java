/*
 * Holds one sounding location parsed from user text, either comma-separated coordinates
 * (optionally with a leading name) or an alphanumeric station ID. ParseLatOrLong turns a degrees,
 * minutes and seconds string into signed decimal degrees. SetLatLong stores those values and
 * builds both the DMS DisplayName and the decimal NOAAFormat. FormatLatitude and FormatLongitude
 * render decimals back to DMS text that ParseLatOrLong can read again.
 */
package com.calvonor.skewt;

import java.util.ArrayList;
import java.util.List;

class LocationTag {
    double Latitude;
    double Longitude;
    String RawInput;
    String NOAAFormat;
    String DisplayName;

    boolean isLatLongMode() {
        // Decided from the raw text alone: any comma counts as lat/long mode.
        return RawInput.contains(",");
    }

    // Parse AirportID or Latitude/Longitude String
    public LocationTag(String text) {
        RawInput=text;
        if (ParseLatLong(text)) {
            return;
        }
        // Text that does not parse as coordinates becomes an ID, e.g. " kbdu-1 " gives "KBDU1"; in
        // this mode Latitude and Longitude stay 0.
        String ID=text.toUpperCase().replaceAll("[^A-Z0-9]", "");
        if (ID.isEmpty()) {
            ID="KBDU";
        }
        NOAAFormat=DisplayName=ID;
    }


    // Parse Separate Latitude and Longitude Strings
    public LocationTag(String name, String lat, String lng) {
        // Building RawInput with commas makes isLatLongMode true for every tag made by this
        // constructor.
        RawInput=String.format("%s,%s,%s", name, lat, lng);
        SetLatLong(ParseLatOrLong(lat), ParseLatOrLong(lng));
        // An empty name keeps the DMS DisplayName set by SetLatLong.
        if (!name.isEmpty())
            DisplayName = name;
    }

    static String FormatLatitude(double Lat)
    {
        // Round to whole seconds first so a carry reaches the degrees
        long Total = Math.round(Math.abs(Lat) * 3600);
        // Example: 40.025 gives Total 144090, so Deg 40, Min 1 and Sec 30, formatted as
        // N40°01'30".
        long Deg = Total / 3600;
        long Sec = Total % 3600;
        long Min = Sec / 60;
        Sec %= 60;
        String Ans;
        if (Lat < 0)
            Ans = "S";
        else
            Ans = "N";
        Ans += String.format("%02d\u00b0",Deg);
        Ans += String.format("%02d\'",Min);
        Ans += String.format("%02d\"",Sec);
        return Ans;
    }

    static String FormatLongitude(double Long)
    {
        // Round to whole seconds first so a carry reaches the degrees
        long Total = Math.round(Math.abs(Long) * 3600);
        long Deg = Total / 3600;
        long Sec = Total % 3600;
        long Min = Sec / 60;
        Sec %= 60;
        String Ans;
        if (Long < 0)
            Ans = "W";
        else
            Ans = "E";
        Ans += String.format("%02d\u00b0",Deg);
        Ans += String.format("%02d\'",Min);
        Ans += String.format("%02d\"",Sec);
        return Ans;
    }

    void SetLatLong(double Lat, double Long) {
        DisplayName = FormatLatitude(Lat) + "," + FormatLongitude(Long);
        // NOAAFormat is plain decimal degrees, e.g. "40.025,-105.0".
        NOAAFormat = Double.toString(Lat) + "," + Double.toString(Long);
        Latitude = Lat;
        Longitude = Long;
    }


    static double ParseLatOrLong(String s) {
        // The sign comes from a minus sign, S or W anywhere in the string; N, E and + are stripped
        // and leave the value positive.
        boolean Neg = (s.indexOf('-') != -1) || (s.indexOf('S') != -1) || (s.indexOf('W') != -1);
        s = s.replaceAll("[-+NSEW]", "");
        // E.g. "40.01.30" becomes "40 01 30" and is read like 40°01'30".
        if (s.indexOf('.') != s.lastIndexOf('.')) {
            // Several decimals: treat every decimal as a separator
            s = s.replaceAll("[.]", " ");
        }
        // Any character other than a digit or a dot separates fields, so degree, minute and second
        // marks all split the text; empty pieces are skipped.
        String[] temp = s.split("[^0-9.]");
        List<Double> input = new ArrayList<>();
        for (String e : temp) {
            if (!e.isEmpty())
                input.add(Double.valueOf(e));
        }

        // The first three numbers count as degrees, minutes and seconds, any more are ignored, and
        // no numbers gives 0. Example: 40, 01, 30 gives 40 + 1/60 + 30/3600 = 40.025.
        double tot =0;
        if (input.size() >= 1) {
            tot =input.get(0);
        }
        if (input.size() >= 2) {
            tot += input.get(1) / 60;
        }
        if (input.size() >= 3) {
            tot += input.get(2) / 3600;
        }

        if (Neg) {
            tot = -tot;
        }
        return tot;
    }

    boolean ParseLatLong(String s) {
        // Find and Parse Latitude and Longitude if in correct format ("Lat","Long") or ("Name","Lat","Long")
        String[] temp = s.split(",");
        if (temp.length == 2) {
            SetLatLong(ParseLatOrLong(temp[0]), ParseLatOrLong(temp[1]));
            return true;
        }

        if (temp.length == 3) {
            SetLatLong(ParseLatOrLong(temp[1]), ParseLatOrLong(temp[2]));
            DisplayName = temp[0];
            return true;
        }
        return false;
    }

}
