/*
 * Holds the points parsed from one waypoint file, with the file and flags for which extension it
 * had.
 */
package com.calvonor.skewt;

import java.io.File;
import java.util.ArrayList;

class WayPointSet
{
	boolean m_IsCUPWayPointFile;
	boolean m_IsHNDWayPointFile;
	File m_File;
	public ArrayList<WayPoint> m_Points;
}
