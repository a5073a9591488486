/*
 * Reads files with .cup or .hnd names from SkewT/Waypoints on external storage into a static list,
 * one WayPointSet per file. The points of all sets are exposed as one flat list by index.
 * LoadWayPointFiles does the work only while m_Store is null, first creating the directory with a
 * readme and a sample file if it is missing. LoadWayPoints then parses each file line by line with
 * the CUP or HND parser and posts the callback to the UI thread as points build up. The HND column
 * positions are static fields, reset at the start of each file.
 */
package com.calvonor.skewt;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// This contains all the waypoints read from the way point directory

class WayPoints
{
	static ArrayList<WayPointSet> m_Store;

	/**
	 * Walks the sets, subtracting each size; with sets of 3 and 5 points, index 4 gives the second
	 * set's index 1. An index past the end yields an empty WayPoint.
	 */
	static WayPoint GetWayPoint(int index)
	{
		for (WayPointSet ws : m_Store)
		{
			if (index < ws.m_Points.size())
				return ws.m_Points.get(index);
			index -= ws.m_Points.size();
		}

		return new WayPoint();
	}

	/**
	 * Same walk as GetWayPoint but returns the set's file, or null past the end.
	 */
	static File GetWayPointFile(int index)
	{
		for (WayPointSet ws : m_Store)
		{
			if (index < ws.m_Points.size())
				return ws.m_File;
			index -= ws.m_Points.size();
		}

		return null;
	}

	static boolean IsCUPWayPointFile(File f)
	{
		String name = f.getName().toLowerCase();

		return name.endsWith(".cup");
	}

	static boolean IsHNDWayPointFile(File f)
	{
		String name = f.getName().toLowerCase();

		return name.endsWith(".hnd");
	}

	static boolean IsWayPointFile(File f)
	{
		return IsCUPWayPointFile(f) || IsHNDWayPointFile(f);
	}

	private static void ParseCUPLine(int storeIndex, String line)
	{
		int len;
		String field;

		String[] tokens = line.split(",");
		// Lines with fewer than five comma-separated fields, such as blank ones, are skipped.
		if (tokens.length < 5) return;

		WayPoint wp = new WayPoint();

		wp.m_Name = tokens[0].trim();
		len = wp.m_Name.length();
		if (len >= 2 && wp.m_Name.charAt(0) == '"' && wp.m_Name.charAt(len - 1) == '"')
			wp.m_Name = wp.m_Name.substring(1, len - 1); // strip quotes

		wp.m_Code = tokens[1].trim();
		len = wp.m_Code.length();
		if (len >= 2 && wp.m_Code.charAt(0) == '"' && wp.m_Code.charAt(len - 1) == '"')
			wp.m_Code = wp.m_Code.substring(1, len - 1); // strip quotes

		// A space is inserted after the degree digits, so "4001.500N" becomes "40 01.500N" before
		// ParseLatOrLong.
		field = tokens[3].trim();
		wp.m_Latitude = LocationTag.ParseLatOrLong(
				field.substring(0, 2) + " " + field.substring(2)); // Degrees must be 2 digits

		field = tokens[4].trim();
		wp.m_Longitude = LocationTag.ParseLatOrLong(
				field.substring(0, 3) + " " + field.substring(3)); // Degrees must be 3 digits

		m_Store.get(storeIndex).m_Points.add(wp);
	}

	static int LatStart = -1;
	static int LongStart = -1;

	private static void ResetHNDParser() {LatStart = -1; LongStart = -1;}

	/**
	 * Each match starts with one whitespace character and spans 12 characters for latitude and 13
	 * for longitude, the lengths the substrings in ParseHNDLine take.
	 */
	static Pattern Latitude_re = Pattern.compile("\\s[ 0-9]\\d [ 0-9]\\d\\.\\d\\d\\d [NS]");
	static Pattern Longitude_re = Pattern.compile("\\s[ 0-9][ 0-9]\\d [ 0-9]\\d\\.\\d\\d\\d [WE]");

	private static void ParseHNDLine(int storeIndex, String line)
	{
		// Columns are taken from the first line matching both patterns and reused for the rest of
		// the file; earlier lines are skipped.
		if (LatStart == -1 || LongStart == -1)
		{
			// The only way we can tell we've found the right columns is by locating a potential latitude string
			// Once found, these column positions are reused for each subsequent line
			Matcher Latitude_matcher = Latitude_re.matcher(line);
			Matcher Longitude_matcher = Longitude_re.matcher(line);
			if (!Latitude_matcher.find() || !Longitude_matcher.find())
				return;
			LatStart = Latitude_matcher.start();
			LongStart = Longitude_matcher.start();
		}
		// Both fields must fit; with LatStart 20 and LongStart 33 the line needs at least 46
		// characters.
		if (line.length() < Math.max(LatStart + 12, LongStart + 13))
			return; // A blank or short line holds no waypoint
		WayPoint wp = new WayPoint();
		// The name runs from column 5 to just before the latitude field, trimmed.
		wp.m_Name = line.substring(5, LatStart - 1).trim();
		wp.m_Latitude = LocationTag.ParseLatOrLong(
				line.substring(LatStart, LatStart + 12)); // Degrees are 2 digits
		wp.m_Longitude = LocationTag.ParseLatOrLong(
				line.substring(LongStart, LongStart + 13)); // Degrees are 3 digits
		m_Store.get(storeIndex).m_Points.add(wp);
	}

	static void LoadWayPoints(File file, Activity activity, Runnable callback)
	{
		String line;

		// This is the position the new set will take once added below.
		int storeIndex = m_Store.size();
		WayPointSet wps = new WayPointSet();

		wps.m_File = file;
		wps.m_IsCUPWayPointFile = IsCUPWayPointFile(file);
		wps.m_IsHNDWayPointFile = IsHNDWayPointFile(file);

		// Other files return before being added, so set indices stay contiguous.
		if (!IsWayPointFile(file))
			return;
		// HND columns are found afresh for each file.
		ResetHNDParser();

		wps.m_Points = new ArrayList<>();
		m_Store.add(wps);

		try (InputStream inputStream = new FileInputStream(file))
		{
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			line = bufferedReader.readLine();

			while (line != null)
			{
				if (wps.m_IsCUPWayPointFile)
					ParseCUPLine(storeIndex, line);
				else if (wps.m_IsHNDWayPointFile)
					ParseHNDLine(storeIndex, line);

				// Refresh the list every 256 points
				if ((m_Store.get(storeIndex).m_Points.size() & 0xff) == 0)
					activity.runOnUiThread(callback);

				line = bufferedReader.readLine();
			}

			// Makes the last partial batch visible.
			activity.runOnUiThread(callback);
		}
		catch (IOException ignored)
		{
		}
	}

	static void CopyResourceFile(String oPath, int oResID)
	{
		File file = new File(Environment.getExternalStorageDirectory(), "SkewT/Waypoints/" + oPath);
		int size;
		byte[] buffer = new byte[500 * 1024];

		try (InputStream ins = MyApplication.context().getResources().openRawResource(oResID);
			 FileOutputStream fos = new FileOutputStream(file))
		{

			size = ins.read(buffer);
			while (size != -1)
			{
				fos.write(buffer, 0, size);
				size = ins.read(buffer);
			}
		}
		catch (IOException ignored)
		{
		}
	}

	static boolean Loaded;

	static void PrepareWayPointDir()
	{
		try
		{
			File f = new File(Environment.getExternalStorageDirectory(), "SkewT/Waypoints");
			if (!f.exists())
			{
				// The readme and sample are copied only when the directory is newly created.
				if (!f.mkdirs()) return;
				// Create readme and sample waypoint file
				CopyResourceFile("readme.txt", R.raw.waypoint_readme);
				CopyResourceFile("Boulder.hnd", R.raw.boulder);
			}
		}
		catch (Exception ex)
		{
			Log.i("Dummy", ex.toString());
		}
	}

	static void LoadWayPointFiles(Activity activity, Runnable callback)
	{
		// After the first call the store exists, so later calls return at once.
		if (m_Store != null)
			return;

		m_Store = new ArrayList<>();
		if (Loaded)
			return;

		PrepareWayPointDir();

		try
		{
			File f = new File(Environment.getExternalStorageDirectory(), "SkewT/Waypoints");
			File[] wpList = f.listFiles();

			// If listFiles returns null, the loop throws inside the try and the exception is only
			// logged.
			for (File file : wpList)
				LoadWayPoints(file, activity, callback);
		}
		catch (Exception ex)
		{
			Log.i("Dummy", ex.toString());
		}

		// Set even when listing the directory failed.
		Loaded = true;
	}

	static boolean WayPointFilesExist()
	{
		try
		{
			File f = new File(Environment.getExternalStorageDirectory(), "SkewT/Waypoints");
			File[] wpList = f.listFiles();

			// Returns true on the first file with a waypoint extension; false for an empty or
			// unreadable directory.
			for (File file : wpList)
			{
				if (IsWayPointFile(file))
				{
					return true;
				}
			}
		} catch (Exception ignored) { }
		return false;
	}
}
