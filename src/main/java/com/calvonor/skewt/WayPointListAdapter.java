/*
 * Feeds the waypoint list from the static WayPoints store instead of from ArrayAdapter's own
 * items. The row count is cached in LastCount and refreshed by UpdateCount, and each row is read
 * by flat index through WayPoints.GetWayPoint.
 */
package com.calvonor.skewt;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class WayPointListAdapter extends ArrayAdapter<String>
{
	Context context;
	/**
	 * Cached total of points over all sets; getCount returns it.
	 */
	int LastCount = 0;

	public WayPointListAdapter(Context context)
	{
		super(context, R.layout.waypoint_list_item);
		this.context = context;
	}

	public void UpdateCount()
	{
		int Count = 0;

		if (WayPoints.m_Store != null)
		{
			for (int i = 0; i < WayPoints.m_Store.size(); i++)
				Count += WayPoints.m_Store.get(i).m_Points.size();
		}

		// Notifies only on a change, so repeated loader callbacks that added nothing cause no
		// redraw.
		if (Count != LastCount)
		{
			LastCount = Count;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount()
	{
		return LastCount;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The context passed in must be an Activity for this cast.
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		WayPoint wp = WayPoints.GetWayPoint(position);

		// Inflates a new row on every call; convertView is not reused.
		View rowView = inflater.inflate(R.layout.waypoint_list_item, parent, false);

		TextView name = rowView.findViewById(android.R.id.text1);
		name.setText(wp.m_Name);

		TextView location = rowView.findViewById(R.id.location);
		location.setText(String.format("%s,%s", LocationTag.FormatLatitude(wp.m_Latitude),
									   LocationTag.FormatLongitude(wp.m_Longitude)));

		return rowView;
	}
}
