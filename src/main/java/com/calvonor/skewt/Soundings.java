/*
 * Parses sounding text into a list of ReadingSets. A non-numeric row code equal to
 * DataSource.WeatherModel with a readable date starts a new set, and rows coded 4, 5 or 9 add
 * readings to it. Sets lacking usable wind or usable temperature are dropped. m_Data stays null
 * when nothing valid was found, which isValid reports.
 */
package com.calvonor.skewt;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class Soundings {

	public List<ReadingSet> m_Data;
	
	public Soundings() {
		m_Data = null;
	}

    public boolean isValid() {
    	return (m_Data != null);
    }
    
	public Calendar ReadDate(String Row) {
	    if (Row==null) return null;
	    if (Row.length()<34) return null;
	
	    // Fixed columns hold the hour, day, a month abbreviation and the year from offset 32; any
	    // unreadable part gives null.
	    int Hour  = MyUtils.ReadInt(Row.substring(12,15).trim());
	    int Day   = MyUtils.ReadInt(Row.substring(19,24).trim());
	
	    int Month = 99999;
	    String MonthS=Row.substring(23,32).trim().toUpperCase();
	    switch(MonthS) {
				case "JAN": Month=0; break;
	            case "FEB": Month=1; break;
	            case "MAR": Month=2; break;
	            case "APR": Month=3; break;
	            case "MAY": Month=4; break;
	            case "JUN": Month=5; break;
	            case "JUL": Month=6; break;
	            case "AUG": Month=7; break;
	            case "SEP": Month=8; break;
	            case "OCT": Month=9; break;
	            case "NOV": Month=10; break;
	            case "DEC": Month=11; break;
	    }
	
	    int Year    = MyUtils.ReadInt(Row.substring(32).trim());
	    if (Hour==99999 || Day==99999 || Month==99999 || Year==99999)
	        return null;
	
	    // Calendar months are zero-based, hence JAN=0 above, and the time is taken as UTC.
	    Calendar Zulu = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
	    Zulu.set(Year,Month,Day,Hour,0,0);
	    return Zulu;
	}
	
	public void LoadData(BufferedReader In) {
		m_Data = new ArrayList<ReadingSet>();

		ReadingSet Rdset=null;

	    while (true) {
	        String Row;
			try {
				Row = In.readLine();
			} catch (IOException e) {
				// A read error ends parsing as if the input had ended.
				break;
			}
	        if (Row==null) break;
	        if (Row.length()<7) continue;

	        String Code = Row.substring(0,7).trim();
	        int CodeI = MyUtils.ReadInt(Code);

	        if (CodeI==99999 && Code.equals(MyUtils.DataSource.WeatherModel)) {
		        Calendar Zulu = ReadDate(Row);
		        if (Zulu!=null) {
		            if ((Rdset!=null) && Rdset.isValid()) {
		                m_Data.add(Rdset);
		            }
		            Rdset = new ReadingSet();
		            Rdset.m_Zulu = Zulu;
		        }
		    }
	
	        // Ignore all rows except those containing data
	        if (CodeI!=5 && CodeI!=4 && CodeI!=9) continue;
	
	        Reading Rd = new Reading(Row);
	
	        // Rows before the first header have no set and are dropped, as are rows with neither
	        // usable wind nor usable temperature.
	        if (Rdset!=null && (Rd.isValidTempDewPt() || Rd.isValidWind())) {
	            Rdset.m_Readings.add(Rd);
	        }
	    }

	    // The last set has no following header to close it, so it is checked here.
	    if ((Rdset!=null) && Rdset.isValid()) m_Data.add(Rdset);
	    if (m_Data.size()==0) m_Data=null;
	}			
}
