/*
 * Converts between screen pixels and pressure, altitude and temperature on a skewed log-pressure
 * chart. Height is y = (ln 1013.25 - ln p) * YFactor(), and x adds that same y to the temperature
 * offset, so isotherms lean at 45 degrees. Panning (MoveOrigin) and zooming (ApplyScale, scale
 * clamped to 1..6) change the origin and m_Scale. The Set* methods then write their results into
 * m_X/m_Y or the physical fields. Altitude-to-height results are cached in a static map shared by
 * all instances, which is cleared on every scale or origin change.
 */
package com.calvonor.skewt;

import android.graphics.Rect;

import java.util.HashMap;
import java.util.Map;

class GraphCoordConverter {
    /**
     * Maps altitude to chart height before the origin is applied; the value depends on m_Scale, so
     * the map must be cleared whenever the scale changes.
     */
    private static Map<Integer, Float> _AltitudeLookup;
    public static Rect GraphRect = new Rect(0, 0, 800, 800);
    public float m_OriginX;
    public float m_OriginY;
    public double m_Scale;
    public double m_Pressure; //HPa
    public int m_Altitude; //ft (actually this is pressure altitude
    public double m_Temperature; //Deg
    public float m_X; //pixels
    public float m_Y; //pixels

    GraphCoordConverter(GraphCoordConverter c) {
        m_Pressure = c.m_Pressure;
        m_Altitude = c.m_Altitude;
        m_Temperature = c.m_Temperature;
        m_X = c.m_X;
        m_Y = c.m_Y;
        m_Scale = c.m_Scale;
        m_OriginX = c.m_OriginX;
        m_OriginY = c.m_OriginY;
    }

    GraphCoordConverter() {
        m_OriginY = 0;
        m_Scale = 2.0;
        ClearCache();
    }

    /**
     * Compares only scale and origin, and takes a GraphCoordConverter, so it overloads rather than
     * overrides Object.equals.
     */
    boolean equals(GraphCoordConverter gcc) {
        return m_Scale == gcc.m_Scale && m_OriginX == gcc.m_OriginX && m_OriginY == gcc.m_OriginY;
    }

    void ClearCache() {
        _AltitudeLookup = new HashMap<>();
    }

    void MoveOrigin(float x, float y) {
        m_OriginX += x;
        m_OriginY += y;
        // m_OriginY never rises above 0, so the 1013.25 hPa line (height 0) is never drawn above
        // GraphRect.bottom.
        if (m_OriginY > 0)
            m_OriginY = 0;
        ClearCache();
    }

    /**
     * Pixels per unit of ln pressure. At the default scale 2 it is 800, so 500 hPa sits about
     * 0.706 * 800 = 565 pixels above the reference line.
     */
    double YFactor() {
        return 200 * 2 * m_Scale;
    }

    double OneDegreeTempScale() {
        // Pixels per degree; with the default 800-pixel width and scale 2 this is 20.
        return GraphRect.width() / 80.0 * m_Scale;
    }

    public void SetDefaultScale(double scale) {
        m_OriginY = 0;
        m_Scale = scale;
        ClearCache();
    }

    /**
     * Returns the part of delta that was not applied. From scale 5 with delta 1.5, the product 7.5
     * is clamped to 6 and 1.25 is returned; from scale 2 with delta 0.4, the scale becomes 1 and
     * 0.8 is returned.
     */
    public double ApplyScale(double delta, float x, float y) {
        //alt, temp is the point we want to keep untransformed in the scale operation
        double d = 1.0;
        SetXY(x, y);
        m_Scale *= delta;

        // clamp the scale and return the part of the change that was not applied
        if (m_Scale < 1.0) {
            d *= m_Scale;
            m_Scale = 1.0;
        } else if (m_Scale > 6.0) {
            d *= (m_Scale / 6.0);
            m_Scale = 6.0;
        }

        ClearCache();
        // The point under (x, y) is recomputed at the new scale, then the origin is shifted by its
        // drift so the point lands back under (x, y). SetXY must run before the scale changes for
        // this to hold, and the clamp in MoveOrigin can undo the vertical part.
        SetAltitudeTemperature(m_Altitude, m_Temperature);
        MoveOrigin(m_X - x, m_Y - y);

        return d;
    }

    public void SetTempOrigin(double Temperature, double pressure) {
        // Chooses m_OriginX so the given temperature at the given pressure is drawn at the
        // horizontal centre: x = k*T - originX + y becomes width / 2 when originX = y + k*T -
        // width / 2.
        double x = (PressureToY(pressure)) / OneDegreeTempScale() + Temperature;
        x -= GraphRect.width() / 2.0 / OneDegreeTempScale();
        m_OriginX = (float) (OneDegreeTempScale() * x);

        m_OriginY = 0;
    }

    private float PressureToY(double pressure) {
        double pressure_ref = 1013.25;
        return (float) ((Math.log(pressure_ref) - Math.log(pressure)) * YFactor());
    }

    private float AltitudeToY(int Altitude) {
        if (_AltitudeLookup.containsKey(Altitude)) {
            return _AltitudeLookup.get(Altitude);
        }
        //Use ISA for conversion
        //NB y increases below pressure_ref
        float val = PressureToY(MyUtils.AltitudeToPressure(Altitude));
        _AltitudeLookup.put(Altitude, val);
        return val;
    }

    private double YToPressure(float y) {
        double pressure = 1013.25;
        return Math.exp(Math.log(pressure) - (y / YFactor()));
    }

    public void SetAltitudeTemperature(int altitude, double temperature) {
        m_Altitude = altitude;
        m_Temperature = temperature;
        float y = AltitudeToY(altitude);
        // Adding the height y gives the skew: each pixel of height moves an isotherm one pixel to
        // the right.
        float x = (float) (OneDegreeTempScale() * temperature - m_OriginX) + y;

        m_Y = GraphRect.bottom - m_OriginY - y;
        m_X = x;
    }

    public void SetPressureTemperature(double pressure, double temperature) {
        m_Pressure = pressure;
        m_Temperature = temperature;
        float y = PressureToY(pressure);
        float x = (float) (OneDegreeTempScale() * temperature - m_OriginX) + y;

        // Screen y grows downward, so the chart height is subtracted from the bottom edge; for
        // example, 500 hPa at scale 2 with origin 0 gives 800 - 565 = 235.
        m_Y = GraphRect.bottom - m_OriginY - y;
        m_X = x;
    }

    public void SetTemperature(double temperature) {
        double x = OneDegreeTempScale() * temperature - m_OriginX;
        m_X = (float) (x - m_OriginY);
    }

    public void SetAltitude(int altitude) {
        m_Y = AltitudeToY(altitude);
        m_Y = GraphRect.bottom - m_OriginY - m_Y;
    }

    public void SetPressure(double pressure) {
        m_Y = PressureToY(pressure);
        m_Y = GraphRect.bottom - m_OriginY - m_Y;
    }

    public void SetXY(float X, float Y) {
        //these are the actual device coordinates
        //we want to store the altitude and temperature
        //so that we can "repaint" the skewt background
        //Y axis increases as we go down - so subtract Y
        double ScreenTemperature;
        // Inverts SetPressureTemperature. It undoes the bottom-edge flip and the origin to get
        // chart height, then derives pressure from the log scale and temperature by removing the
        // skew.
        m_Pressure = YToPressure(GraphRect.bottom - m_OriginY - Y);

        // Altitude is stored as an int, so a later SetAltitudeTemperature with it, as ApplyScale
        // does, may land slightly off the original point.
        m_Altitude = MyUtils.PressureToAltitude(m_Pressure);
        ScreenTemperature = X + m_OriginX - (GraphRect.bottom - m_OriginY - Y);
        m_Temperature = ScreenTemperature / OneDegreeTempScale();
    }

}
