/*
 * Hosts the graph fragment beside a navigation drawer whose rows open location dialogs or pick a
 * favourite. onCreate reloads preferences, fills the drawer list and wires an
 * ActionBarDrawerToggle whose open and close callbacks swap the action bar title and hide or show
 * the graph's menu. onResume refreshes the two static feature flags, and selectItem depends on
 * them because the Waypoint and Here rows exist only when their flag is set, shifting every later
 * row. The graph fragment is created at the end of onCreate, so the drawer helpers that use mGraph
 * need onCreate to have finished.
 */
package com.calvonor.skewt;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

public class MainActivity extends FragmentActivity {
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * mDrawerTitle is shown while the drawer is open and mTitle while it is closed.
     */
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    private GraphFragment mGraph;

    // Feature Flags
    static boolean HereEnabled = true;
    static boolean WaypointEnabled = false;

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only at first launch.
        PermissionGateActivity.CheckCriticalPermissions(this);
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // HereEnabled follows whether the GPS provider is on at the moment of resume.
        HereEnabled=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        WaypointEnabled= WayPoints.WayPointFilesExist();
    }

    public void OpenDrawer()
    {
        mDrawerLayout.openDrawer(mDrawerList);
        // Title, list and menu are refreshed at once instead of waiting for the open callback.
        PrepOpenDrawer();
    }

    public void PrepOpenDrawer()
    {
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setTitle(mDrawerTitle);
        PopulateDrawerList();
        mGraph.setMenuVisibility(false);
        invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawerlayout);
        // Runs before PopulateDrawerList, which reads MyUtils.DataSource.
        MyUtils.ReloadPreferences(this.getApplicationContext());

        mTitle = mDrawerTitle = getTitle();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        PopulateDrawerList();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {

            public void onDrawerClosed(View view) {
                // Favourites.Purge runs every time the drawer closes.
                Favourites.Purge();
                getActionBar().setTitle(mTitle);
                mGraph.setMenuVisibility(true);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            public void onDrawerOpened(View drawerView) {
                PrepOpenDrawer();

                // Disable Drawer on Startup
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor Editor = sharedPref.edit();
                Editor.putBoolean("prefStartWithDrawerOpen", false);
                Editor.apply();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mGraph = new GraphFragment();
        // The graph uses the platform fragment manager, while the dialogs in selectItem use the
        // support fragment manager.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, mGraph).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes taps on the home icon to open or close the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void PopulateDrawerList() {
        // Favourites are reloaded on every population, so changes show the next time the drawer
        // opens.
        Favourites.LoadFavourites(this);
        // Add Favourites, if any, to left-hand drawer

        // Boolean displayed indicates if any Favourite uses a different
        // model from the current data source model.
        String defaultmodel=MyUtils.DataSource.WeatherModel;
        boolean displayed = false;
        for (int n = 0; n < Favourites.DataSources.size(); n++) {
            // Compare Model setting for data sources in Favourites List with defaultmodel
            if (!defaultmodel.equals(Favourites.DataSources.get(n).WeatherModel)) {
                displayed = true;
                break;
            }
        }
        mDrawerList.setAdapter(new CustomListAdapter(this, displayed));
    }

    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    private void selectItem(int position) {
        // Main Drawer Elements
        // 0) current location 2) Airport ID, then the optional Waypoint and Here
        // entries, Latitude/Longitude, one more row, and the Favourites

        if (position == 0) {
            // Edit the current location with the dialog matching its format
            if (MyUtils.DataSource.Airport.isLatLongMode()) {
                 LatLongDialog Dialog=new LatLongDialog();
                 Dialog.LoadDefaults=true;
                 Dialog.show(getSupportFragmentManager(),"latlong");
            }
            else {
                AirportIDDialog Dialog = new AirportIDDialog();
                Dialog.LoadDefaults = true;
                Dialog.show(getSupportFragmentManager(),"airportid");
            }
            mDrawerLayout.closeDrawer(mDrawerList);
        }

        // Position 1 has no handler here, so tapping it does nothing.
        if (position==2) {
            new AirportIDDialog().show(getSupportFragmentManager(), "airportid");
            mDrawerLayout.closeDrawer(mDrawerList);
        }

        // Following positions shift with the WaypointEnabled and HereEnabled settings
        int p=3;
        if (WaypointEnabled) {
            if (position == p) {
                new WayPointDialog().show(getSupportFragmentManager(), "waypoint");
                mDrawerLayout.closeDrawer(mDrawerList);
            }
            p++;
        }

        if (HereEnabled) {
            if (position == p) {
                new HereDialog().show(getSupportFragmentManager(), "here");
                mDrawerLayout.closeDrawer(mDrawerList);
            }
            p++;
        }

        // p only grows, so a position matches at most one of these separate ifs.
        if (position == p)
        {
            new LatLongDialog().show(getSupportFragmentManager(), "latlong");
            mDrawerLayout.closeDrawer(mDrawerList);
        }

        // Favourites start two rows after the Latitude/Longitude entry
        int first = p+2;

        // Favourites are counted from zero at the first favourite row.
        if (position >= first) {
            mGraph.SelectFavourite(position-first);
            mDrawerLayout.closeDrawer(mDrawerList);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // The title is remembered only when there is an action bar to show it.
            mTitle = title;
            actionBar.setTitle(mTitle);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after state restore makes the drawer indicator match whether the drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
}
