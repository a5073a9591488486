/*
 * Plain holder for a waypoint's code, name and coordinates, set through public fields.
 */
package com.calvonor.skewt;

class WayPoint {
    public String	m_Code;
    public String   m_Name;
    public double	m_Latitude;
    public double	m_Longitude;
    
    public WayPoint() {
    }
}
