/*
 * Plain holder for one level's pressure, temperatures, dew point, wind and altitude.
 */
package com.calvonor.skewt;

class SpotReading {
	public double m_Pressure,m_Temperature,m_ObservedTemp,m_DewPt;
	public int	 m_WindDir,m_WindSpd;
	public int   m_Altitude;
}
