/*
 * Readings of one sounding together with its UTC time, filled by Soundings.LoadData.
 */
package com.calvonor.skewt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class ReadingSet {
	public ReadingSet() { m_Readings = new ArrayList<Reading>();}

	/**
	 * Valid when some reading has usable wind and some, possibly different, reading has usable
	 * temperature and dew point.
	 */
	public boolean  isValid() {
        boolean ValidTempDewpt=false;
        boolean ValidWind=false;
        for (Reading Rds : m_Readings) {
            if (Rds.isValidWind()) ValidWind=true;
            if (Rds.isValidTempDewPt()) ValidTempDewpt=true;
        }
        return ValidWind && ValidTempDewpt;
    }
	
	public List<Reading> 				m_Readings;
	public Calendar					m_Zulu = null; 
	
}
