package com.calvonor.skewt;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.List;

// The parcel inspector: the point inspected on the current sounding, and the cloud base and
// lift top that Artist works out for the parcel lifted from it. Altitudes are pressure
// altitudes in ft, temperatures in C, and 99999 means none.
class Inspector
{
	Soundings m_Data;
	int m_DisplayIndex = 0;
	int m_SetAltitude;					// as the user set it; 99999 is the surface
	double m_SetTemperature;			// 99999 is the observed temperature plus the thermal trigger
	SpotReading m_Spot = new SpotReading();
	SpotReading m_CloudBase = new SpotReading();
	SpotReading m_LiftTop = new SpotReading();

	Inspector(Soundings Data)
	{
		// Start from the point the user last set (saved by GraphFragment.onStop)
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApplication.context());
		m_SetAltitude = settings.getInt("InspectorAltitude", 99999);
		m_SetTemperature = settings.getFloat("InspectorTemperature", 99999);
		m_Data = Data;
		SetDisplayIndex(0);
	}

	List<Reading> Readings()
	{
		return m_Data.m_Data.get(m_DisplayIndex).m_Readings;
	}

	void SetDisplayIndex(int Index)
	{
		m_DisplayIndex = Math.max(0, Math.min(Index, m_Data.m_Data.size() - 1));
		SetPoint(m_SetAltitude, m_SetTemperature);
	}

	void ReplaceSoundingData(Soundings Data)
	{
		m_Data = Data;
		SetDisplayIndex(m_DisplayIndex);
	}

	// Pressure altitude of the lowest valid temperature reading
	int MinAltitude()
	{
		double Pressure = 0;
		for (Reading R : Readings())
			if (R.isValidTempDewPt() && R.Pressure > Pressure)
				Pressure = R.Pressure;
		return MyUtils.PressureToAltitude(Pressure);
	}

	void SetPoint(int Altitude, double Temperature)
	{
		m_SetAltitude = Altitude;
		m_SetTemperature = Temperature;

		int Surface = MinAltitude();
		if (Altitude == 99999 || Altitude < Surface)
			Altitude = Surface;
		UpdateReading(m_Spot, Altitude, Temperature);
		if (Temperature == 99999)
			m_Spot.m_Temperature = m_Spot.m_ObservedTemp + (MyUtils.DisplayAsF ? MyUtils.DeltaFtoC(MyUtils.DefaultThermalTrigger) : MyUtils.DefaultThermalTrigger);

		// For Artist to find again
		m_CloudBase.m_Altitude = 99999;
		m_LiftTop.m_Altitude = 99999;
	}

	// Fills R for that altitude from the current sounding
	void UpdateReading(SpotReading R, int Altitude, double Temperature)
	{
		R.m_Altitude = Altitude;
		R.m_Pressure = MyUtils.AltitudeToPressure(Altitude);
		R.m_Temperature = Temperature;

		// The valid readings around that pressure, and the nearest wind
		Reading Below = null, Above = null, Wind = null;
		for (Reading Rd : Readings())
		{
			if (Rd.isValidTempDewPt())
			{
				if (Rd.Pressure >= R.m_Pressure && (Below == null || Rd.Pressure < Below.Pressure))
					Below = Rd;
				if (Rd.Pressure <= R.m_Pressure && (Above == null || Rd.Pressure > Above.Pressure))
					Above = Rd;
			}
			if (Rd.isValidWind() && (Wind == null ||
					Math.abs(Math.log(Rd.Pressure / R.m_Pressure)) < Math.abs(Math.log(Wind.Pressure / R.m_Pressure))))
				Wind = Rd;
		}
		if (Below == null) Below = Above;		// beyond the ends, the end reading
		if (Above == null) Above = Below;

		// linear in log-pressure
		double f = (Below.Pressure == Above.Pressure) ? 0 : Math.log(Below.Pressure / R.m_Pressure) / Math.log(Below.Pressure / Above.Pressure);
		R.m_ObservedTemp = Below.Temp + f * (Above.Temp - Below.Temp);
		R.m_DewPt = Below.DewPt + f * (Above.DewPt - Below.DewPt);
		R.m_WindDir = Wind.WindDir;
		R.m_WindSpd = Wind.WindSpd;
	}

	// The lower of the cloud base and the lift top that were found, or null
	SpotReading Ceiling()
	{
		if (m_CloudBase.m_Altitude == 99999)
			return m_LiftTop.m_Altitude == 99999 ? null : m_LiftTop;
		if (m_LiftTop.m_Altitude == 99999 || m_CloudBase.m_Altitude <= m_LiftTop.m_Altitude)
			return m_CloudBase;
		return m_LiftTop;
	}
}
