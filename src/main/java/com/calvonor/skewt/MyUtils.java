/*
 * Static helpers and shared settings for the sounding display. They cover text formatting whose
 * units follow static display flags, standard-atmosphere conversion between pressure and altitude,
 * and moisture and adiabat math for parcels. ReloadPreferences copies user preferences into those
 * flags and into DataSource; until it runs, the formatters use local time, F, ft, compass points
 * and kts. ReadInt parses fixed-width sounding text and marks bad fields with 99999.
 */
package com.calvonor.skewt;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

class MyUtils {
	/**
	 * Spaces are skipped and any '-' makes the result negative. Empty input, or any other
	 * character, gives the 99999 sentinel: " -12" gives -12, while "1.5" gives 99999.
	 */
	public static int ReadInt(String InString) {
		if (InString.length()==0) return 99999;
		boolean Negative=false;
		int result=0;
		for (int i=0;i<InString.length();++i) {
			char c=InString.charAt(i);
			if (c==' ') continue;
			if (c=='-') {Negative=true;continue;}
			if (c>='0' && c<='9') {
				result=10*result+(c-'0');
				continue;
			}
			return 99999;
		}
		return Negative ? -result : result;
	}

	static GraphDataSource DataSource = new GraphDataSource();
    static boolean DisplayAsLocalTime=true;
    static boolean DisplayAsF=true;
    static boolean DisplayAsCompass=true;
    static boolean DisplayAltitudeAsFt=true;
    static String SpeedUnit = "kts";
    static int WindGraphRedLine	= 50;
    static int DefaultThermalTrigger = 0;
    static String SoundingServer;
    
    /**
     * Local mode follows the device's own 12/24-hour format; otherwise the time is shown in UTC as
     * HH:mm plus z, e.g. 14:05z.
     */
    public static String FormatTime(Context c,Calendar CalTime) {
		if (DisplayAsLocalTime) {
			return DateFormat.getTimeFormat(c).format(CalTime.getTime());
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			return sdf.format(CalTime.getTime()) + "z";
		}
    }

    // standard atmosphere model, altitudes in ft
    private static double PressureFactor = 0.190284;
    
    private static double BaseHeight = 145366.45;      
    /**
     * Alt is divided by a double, so no integer truncation happens. 18000 ft gives
     * 1-0.1238=0.8762, ln -0.1322, divided by 0.190284 is -0.6947, exp 0.4992, about 506 mb.
     */
    public static double AltitudeToPressure(int Alt) {
    	// P = P0*(1-H/BaseHeight)^(1/0.190284)
    	return 1013.25 * Math.exp(Math.log(1-Alt/BaseHeight) / PressureFactor); 	
    }
    public static int PressureToAltitude(double P) {    	
    	// H = (1-[P/Po]^0.190284)*BaseHeight
    	return (int) ((1-Math.exp(PressureFactor * Math.log(P/1013.25))) * BaseHeight);     	
    }
    /**
     * Height is in ft, with 99999 meaning missing; 5500 gives 5.5k, or 1.7k in metres since
     * 5.5*0.3048=1.68.
     */
    public static String FormatAltitude(int Height) {    	
    	if (Height==99999) return "N/A";
    	// format as ft or metres, to kFt precision
    	double Hf = Height/1000.0;
		if (!MyUtils.DisplayAltitudeAsFt) {
			Hf=FttoM(Hf);
		}
    	return String.format("%.1fk",Hf);
    }
    
    public static double CtoF(double Temp) {
    	return (Temp/.55556)+32;
    }
    public static double DeltaCtoF(double Temp) {
    	return (Temp/.55556);
    }
    public static double DeltaFtoC(double Temp) {
    	return (Temp * .55556);
    }
    public static double FtoC(double Temp) {
    	// Interestingly, the linear offset means that like temperature, a datum gradient,
    	// like a lapse rate, gets different units... 
    	return (Temp-32)*.55556;
    }
    public static double FttoM(double Ft) {
    	return Ft*.3048;
    }
    public static double MtoFt(double M) {
    	return M/.3048;
    }
    // Format a temperature where it is implicit that the temperature is the same units as we express temps in 
    public static String FormatTemperature(double Temp) {
    	return FormatTemperature(Temp,true);
    }
    public static String FormatTemperature(double Temp,boolean Units) {
       	if (DisplayAsF) Temp=CtoF(Temp);
       	int Ti = (int)Math.round(Temp);
       	String TempString = String.format("%d\u00B0",Ti);
       	return Units ? TempString+(DisplayAsF?"F":"C") : TempString;
    }
    // Format a temperature /delta/ to appropriate units
    public static String FormatTemperatureDelta(String Pre,double Temp) {
       	if (DisplayAsF) Temp=CtoF(Temp)-32;
       	// Rounds half up and returns empty for zero or less, so nothing is shown. For 2 C in F the
       	// delta is 3.6, plus 0.5 truncates to 4, giving Pre+4.
       	int Ti= (int)(.5+Temp);
    	if (Ti<=0) return "";
    	return Pre+String.format("%d",Ti);    	    		
    }
    	    
    public static String FormatDirection(int Dir) {
    	if (DisplayAsCompass) {
    		String Points[] = {"N","NNE","NE","ENE","E","ESE","SE","SSE","S","SSW","SW","WSW","W","WNW","NW","NNW"};
    		// Adding half a 22.5-degree sector centres each point on its bearing. 350 becomes
    		// 361.25, wraps to 1.25, index 0, N; 30 gives 41.25/22.5, index 1, NNE; 99999 lands
    		// past 15 and gives ?.
    		double Shifted = Dir+11.25;
    		if (Shifted>360) Shifted-=360;
    		int Index = (int)(Shifted/22.5);
    		if (Index>15||Index<0) return "?";
    		return Points[Index];
    	}
    	return String.format("%d\u00B0",Dir);
    }
    // returns the redline speed in kts
    public static double RedlineSpeed() {
    	// WindGraphRedLine is in the user's unit, so dividing by the kts-to-unit factor gives kts;
    	// 50 mph is about 43.4 kts.
    	return WindGraphRedLine/SpeedScaleFactor();
    }
    private static double SpeedScaleFactor() {
		switch(SpeedUnit) {
		case "kts": return 1;
		case "mph": return 1.150779448;
		case "kph": return 1.852;
		case "m/s": return 0.51444444444;
		}
		return 1;
    }
    // kts -> current user setting
    public static String FormatSpeed(double Spd) {
		return String.format("%d%s",(int)(Math.round(Spd*SpeedScaleFactor())),SpeedUnit);    	
    }
    // Returns parcel temperature in C
    public static double OS(double T,double P) {
    	// Kelvin temperature is brought to 1000 mb with the 0.286 exponent, raised by
    	// exp(2.6518986*w/T) using the saturation mixing ratio at (T,P), and returned in C; TSA
    	// inverts this.
    	double thK=(T+273.16)*Math.pow(1000/P,.286);
    	return( thK/(Math.exp(-2.6518986*W(T,P)/(T+273.16))) - 273.16)  ;   	
    }
    public static double ESAT(double T) {
    	return 6.1078*Math.exp(17.2693882*T/(T+237.3));    	
    }   
    public static double W(double T,double P) {
    	if (T>=999) return 0;
    	double esat=ESAT(T);    	
    	return 621.97*esat/(P-esat);    	
    }
    public static double TMR(double W,double P) {
    	// W*P/(622+W) turns the mixing ratio back into vapour pressure, so the result is the
    	// temperature in C at which air at P is saturated with W.
    	double Pw=Math.log10(W*P/(622+W));
    	return Math.pow(10,(.0498646455*Pw+2.4082965))-7.07475+38.9114*Math.pow((Math.pow(10,.0915*Pw)-1.2035),2)-273.16;      	
    }
    public static double TSA(double T,double P) {
    	// Bisection for the temperature at P on the saturated adiabat whose OS value is T. From
    	// 253.16 K with steps 60, 30, 15 and so on, it moves up while egresk is positive (guess
    	// too cold), stopping after 12 halvings or once the error is under 0.01.
    	double oskelv=T+273.16;
    	double tsatk=253.16;
    	double diff=120;
    	for (int iter=1;iter<=12;++iter) {
    		diff=diff/2;
            double wsk=W(tsatk - 273.16,P);
            double egresk=oskelv*Math.exp(-2.6518986*wsk/tsatk)-Math.pow(1000/P,.286)*tsatk;
            if (Math.abs(egresk)<0.01) break;
            tsatk+=Math.copySign(diff, egresk);
    	}
    	return tsatk-273.16;
    }
    	
	static void ReloadPreferences(Context c) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
		// A null store leaves every setting unchanged; the numeric settings below go through
		// Integer.parseInt, which throws on non-integer text.
		if (pref==null) return;
		MyUtils.DisplayAsLocalTime=pref.getString("prefTimeUnit", "L").equals("L");
		MyUtils.DisplayAsF=pref.getString("prefTempUnit", "F").equals("F");
		MyUtils.DisplayAltitudeAsFt=pref.getString("prefAltitudeUnit", "F").equals("F");
		MyUtils.DisplayAsCompass=pref.getString("prefWindDirUnit", "Compass").equals("Compass");
		MyUtils.SpeedUnit=pref.getString("prefWindSpeedUnit","kts");
		MyUtils.WindGraphRedLine=Integer.parseInt(pref.getString("prefWindGraphRedLineUnit","50"));
		MyUtils.DefaultThermalTrigger=Integer.parseInt(pref.getString("prefDefaultThermalTrigger","0"));
		MyUtils.SoundingServer=pref.getString("prefSoundingServer", "https://rucsoundings.noaa.gov");
		
		MyUtils.DataSource.WeatherModel=pref.getString("prefDataSource", "Op40");
		
		// Airport changes only for these two input methods; any other value keeps the previous
		// location.
		if (pref.getString("prefInputMethod","").equals("AirportID")) {
			String Apt = pref.getString("prefAirport","KBDU");
			MyUtils.DataSource.Airport=new LocationTag(Apt);
		} else if (pref.getString("prefInputMethod","").equals("LatLong")) {
			String Name = pref.getString("prefName","");
			String Lat = pref.getString("prefLatitude","40 02 21N");
			String Lng = pref.getString("prefLongitude","105 13 32W");
			MyUtils.DataSource.Airport=new LocationTag(Name,Lat,Lng);
		}
	}

    

}
