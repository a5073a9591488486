package com.calvonor.skewt;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GraphFragment extends Fragment 
implements SharedPreferences.OnSharedPreferenceChangeListener
{
	static GraphFragment This;
	
	private SeekBar seekbar;
	private HttpGetThread _thread = null;
	
	String OriginalTimeBarLabel = null;
	ArrayList<Integer> DayOffsetLookup = new ArrayList<Integer>();

	
    // Upon loading a web resource from the internet, we may save it in a cache file. 
	// Here we always read from that cachefile. If its debug.txt we use that first, so we
	// can easilly have our own data.
	public void LoadGraphData()
	{				
		final View view = getView();
		if ( view == null )
		{
			// Have not been inflated yet.
			return;
		}

		DrawingPanel mDrawingPanelView = (DrawingPanel)view.findViewById(R.id.grid);
		if ( mDrawingPanelView == null )
		{
			// Have not been inflated yet.
			return;
		}

		
		mDrawingPanelView.A.mSoundings = null;
		
		
		boolean IsNewInspector = true;
		String PublicFile = CacheFileName(mDrawingPanelView.A.DayOffset);
		File   CacheDir   = getActivity().getCacheDir();      // Save copies to our private app cache directory
		
		File file = new File(CacheDir, PublicFile);

		File root = Environment.getExternalStorageDirectory();
		File debug_file = new File(root, "/SkewT/debug.txt");
		// A debug file on external storage replaces the cache file for every day offset.
		if ( debug_file.exists() ) file = debug_file;
		
		LOG.i("Load data file : " + PublicFile);
		
		try {
			BufferedReader in = new BufferedReader(new FileReader( file ));

			mDrawingPanelView.A.mSoundings = new Soundings();
			mDrawingPanelView.A.mSoundings.LoadData(in);
			// The fetch time shown to the user is the file's modification time, not the sounding
			// times.
			mDrawingPanelView.A.mFileDate = new Date( file.lastModified() );
		} 
		catch (FileNotFoundException e) 
		{
			mDrawingPanelView.A.mSoundings = null;
			mDrawingPanelView.A.mFileDate = null;
		}

		if ( mDrawingPanelView.A.mSoundings != null && mDrawingPanelView.A.mSoundings.m_Data != null  ) 
		{
			// we have data
			mDrawingPanelView.A.mLoadFailed = false;
			
        	// An existing inspector keeps its zoom and position across a change of day. A null
        	// one, for example after settings were opened, gets a fresh temperature origin and
        	// default matrix.
        	IsNewInspector = ( mDrawingPanelView.A.m_Inspector == null );

			if ( IsNewInspector )
			{	
				mDrawingPanelView.A.m_Inspector = new Inspector(mDrawingPanelView.A.mSoundings );
				mDrawingPanelView.A.m_Inspector.SetDisplayIndex(mDrawingPanelView.A.DisplayIndex);
				mDrawingPanelView.A.DisplayIndex = mDrawingPanelView.A.m_Inspector.m_DisplayIndex;
				mDrawingPanelView.A.SetTempOrigin();    // Set base temp to the new current value
			}
			else
			{	
				// Tell inspector we have changed soundings
				mDrawingPanelView.A.m_Inspector.ReplaceSoundingData(mDrawingPanelView.A.mSoundings );
				
				// Nearest index may have changed. Stay zoomed in, so users can compare
				mDrawingPanelView.A.DisplayIndex = mDrawingPanelView.A.m_Inspector.m_DisplayIndex;
			}
			
			// The slider runs from 0 to size-1. With 13 soundings, progress spans 0..12.
			seekbar.setMax(mDrawingPanelView.A.mSoundings.m_Data.size()-1);
		}
		else
		{
			mDrawingPanelView.A.mSoundings = null;
			mDrawingPanelView.A.mLoadFailed = true;
			mDrawingPanelView.A.m_Inspector = null;
			mDrawingPanelView.A.mFileDate = null;
		}


		// Update runs before setDefaultMatrix, so the panel has laid out with the new data first.
		Update();
		
		if ( IsNewInspector )
		{
			// The window is only big enough for us to know how to set up this region. This is a work 
			// around to setup matrixes once there are enough pixels available. 
			mDrawingPanelView.A.setDefaultMatrix();
		}
		
		// Clearing the thread lets the next FetchData start a download even for the same URL.
		_thread = null; // Will allow us to possibly toss browser requests
	}
	
    int DayOffsetToPosition(int dayOffset)
    {
    	// In real time, when we return to the app with forecasts being dropped, we will reset the 
    	// value and selection to TODAY. This means the spinner selection may be outside of the 
    	// valid dayOffset positions. In that case, we will force it to zero.
    	for ( int i = 0 ; i < DayOffsetLookup.size() ; i++ )
    	{
    		// Lookup entries are boxed Integers. The comparison unboxes them only because
    		// dayOffset is a primitive int.
    		if ( DayOffsetLookup.get(i) == dayOffset ) return i;
    	}
    	
    	return DayOffsetToPosition(0);
    }
    
    int PositionToDayOffset(int Position)
    {
    	// Out-of-range positions, including the spinner's -1 for no selection, map to today.
    	if ( Position < 0 || Position >= DayOffsetLookup.size() ) return 0;
    	
    	return DayOffsetLookup.get(Position);
    }
    
    void SetDayPickerEntries()
    {
    	final View view = getView();
    	if ( view == null )
    	{
    		// Have not been inflated yet.
    		return;
    	}

    	Spinner dayPicker = (Spinner)view.findViewById(R.id.day);
    	// The old offset is read through the old lookup before the list is rebuilt. Selecting by
    	// offset afterwards keeps the same day chosen even when past days appear or vanish and
    	// positions shift.
    	int        CurrentDayOffset = PositionToDayOffset(dayPicker.getSelectedItemPosition());
		
        int[]      DaysOfWeek   = { Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY };
		String[]   DayOfWeekName = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
		int        Today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		
		// Find today index
		int ID;
		
		for ( ID = 0 ; ID < DaysOfWeek.length ; ID++ ) if ( DaysOfWeek[ID] == Today ) break;
		
       	// The limit counts today, so a model worth 5 days gives 4 here and offers Tomorrow plus
       	// three named days. A limit of 2 gives Tomorrow only, and 1 gives Today only.
       	final int ForecastLimit = ModelForcastLimit()-1;
       	
       	ArrayList<String> nl = new ArrayList<String>();
       	DayOffsetLookup = new ArrayList<Integer>();
       	
       	// For options, allow for the last 5 real days, if they exist in the cache.
       	// Don't show the user the @#$% cache file.
       	// 
       	// Note: Extra debugging. place debug.txt in the /sdcard/SkewT named file and we will always load 
       	// that. It may have any number of chart dates, the UI will show them, but the most relevant data 
       	// is today.
       	
       	if ( CacheFileExists(-5) ) { DayOffsetLookup.add(-5); nl.add("Last " + DayOfWeekName[(DaysOfWeek.length + ID - 5) % 7] ); }
       	if ( CacheFileExists(-4) ) { DayOffsetLookup.add(-4); nl.add("Last " + DayOfWeekName[(DaysOfWeek.length + ID - 4) % 7] ); }
       	if ( CacheFileExists(-3) ) { DayOffsetLookup.add(-3); nl.add("Last " + DayOfWeekName[(DaysOfWeek.length + ID - 3) % 7] ); }
       	if ( CacheFileExists(-2) ) { DayOffsetLookup.add(-2); nl.add("Last " + DayOfWeekName[(DaysOfWeek.length + ID - 2) % 7] ); }
       	if ( CacheFileExists(-1) ) { DayOffsetLookup.add(-1); nl.add("Yesterday"); }
       	                           { DayOffsetLookup.add( 0); nl.add("Today"); }
        if ( ForecastLimit >= 1  ) { DayOffsetLookup.add( 1); nl.add("Tomorrow"); }
        if ( ForecastLimit >= 2  ) { DayOffsetLookup.add( 2); nl.add(DayOfWeekName[(ID+2)%7]); }
        if ( ForecastLimit >= 3  ) { DayOffsetLookup.add( 3); nl.add(DayOfWeekName[(ID+3)%7]); }
        if ( ForecastLimit >= 4  ) { DayOffsetLookup.add( 4); nl.add(DayOfWeekName[(ID+4)%7]); }
        
        dayPicker.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, nl));
        
        dayPicker.setSelection(DayOffsetToPosition(CurrentDayOffset));
    }
    
	int ModelForcastLimit()
	{
		// Number of days, starting with today, the weather model offers
		
		if ( MyUtils.DataSource.WeatherModel.equals("Op40") ) return 2;
		if ( MyUtils.DataSource.WeatherModel.equals("GFS") ) return 5;
		if ( MyUtils.DataSource.WeatherModel.equals("FIM") ) return 5;
		if ( MyUtils.DataSource.WeatherModel.equals("Bak40") ) return 2;
		
		// Model names not listed here offer today only.
		return 1;
	}
    
	public void Update() 
	{
    	final View view = getView();
    	if ( view == null )
    	{
    		// Have not been inflated yet.
    		return;
    	}

       	DrawingPanel mDrawingPanelView = (DrawingPanel)view.findViewById(R.id.grid);
       	
       	mDrawingPanelView.Update();
    	SetDayPickerEntries();
    	UpdateText();
	}

	public void UpdateText()
	{
    	final View view = getView();
    	if ( view == null )
    	{
    		// Have not been inflated yet.
    		return;
    	}
		
       	DrawingPanel mDrawingPanelView = (DrawingPanel)view.findViewById(R.id.grid);
		TextView alt      = (TextView)view.findViewById(R.id.altitude);
		TextView temp     = (TextView)view.findViewById(R.id.temperature);
		TextView temp_dlta= (TextView)view.findViewById(R.id.temp_delta);
		TextView windspd  = (TextView)view.findViewById(R.id.wind_spd);
		TextView winddir  = (TextView)view.findViewById(R.id.wind_dir);
		TextView wind     = (TextView)view.findViewById(R.id.wind);
		TextView allt     = (TextView)view.findViewById(R.id.ceiling_altitude);
		TextView atemp    = (TextView)view.findViewById(R.id.ceiling_temp);
		TextView atemp_dlta = (TextView)view.findViewById(R.id.ceiling_temp_delta);
		TextView awind     = (TextView)view.findViewById(R.id.ceiling_wind);
		TextView timebar_label = (TextView)view.findViewById(R.id.timebar_label);

		String LabelAltitude         = "--"; 
		String LabelTemperature      = "--"; 
		String LabelTempDelta        = "";
		String LabelWindSpd          = "--";
		String LabelWindDir          = "--";
		String LabelCeilingAltitude  = "--"; 
		String LabelCeilingTemp      = "--"; 
		String LabelCeilingTempDelta = "";
		String LabelCeilingWindSpd   = "--";
		String LabelCeilingWindDir   = "--";
		String LabelTimeBar          = "--";
		int    WindSpdColor          = Color.BLACK;
		int    CeilingWindSpdColor   = Color.BLACK;

		if ( mDrawingPanelView.A.m_Inspector != null && mDrawingPanelView.A.mSoundings != null )
		{
			LabelTimeBar = MyUtils.FormatTime(getActivity().getApplicationContext(), mDrawingPanelView.A.mSoundings.m_Data.get(mDrawingPanelView.A.DisplayIndex).m_Zulu); 

			SpotReading Ceiling = mDrawingPanelView.A.m_Inspector.Ceiling();
		
			if ( Ceiling != null )
			{
				LabelCeilingTemp      = MyUtils.FormatTemperature(Ceiling.m_ObservedTemp); 
				LabelCeilingTempDelta = MyUtils.FormatTemperatureDelta("+", Ceiling.m_Temperature - Ceiling.m_ObservedTemp);
				LabelCeilingAltitude  = MyUtils.FormatAltitude(Ceiling.m_Altitude);
				LabelCeilingWindSpd   = MyUtils.FormatSpeed(Ceiling.m_WindSpd);
				LabelCeilingWindDir   = MyUtils.FormatDirection(Ceiling.m_WindDir);
	
				// Only speeds strictly above the red line turn red. A speed equal to it stays
				// black.
				CeilingWindSpdColor = Ceiling.m_WindSpd > MyUtils.WindGraphRedLine ? Color.RED : Color.BLACK;
			}
			
			LabelTemperature = MyUtils.FormatTemperature(mDrawingPanelView.A.m_Inspector.m_Spot.m_ObservedTemp); 
			LabelTempDelta   = MyUtils.FormatTemperatureDelta("+", mDrawingPanelView.A.m_Inspector.m_Spot.m_Temperature - mDrawingPanelView.A.m_Inspector.m_Spot.m_ObservedTemp);
			
			if ( LabelTempDelta == "" )
			{
				LabelTemperature = MyUtils.FormatTemperature(mDrawingPanelView.A.m_Inspector.m_Spot.m_Temperature);
			}
			
			LabelAltitude  = MyUtils.FormatAltitude(mDrawingPanelView.A.m_Inspector.m_Spot.m_Altitude);
			LabelWindSpd   = MyUtils.FormatSpeed(mDrawingPanelView.A.m_Inspector.m_Spot.m_WindSpd);
			LabelWindDir   = MyUtils.FormatDirection(mDrawingPanelView.A.m_Inspector.m_Spot.m_WindDir);
	
			WindSpdColor = mDrawingPanelView.A.m_Inspector.m_Spot.m_WindSpd > MyUtils.WindGraphRedLine ? Color.RED : Color.BLACK;
		}
		
		if ( alt     != null ) alt.setText(LabelAltitude);
		if ( temp    != null ) temp.setText(LabelTemperature);
		if ( temp_dlta != null ) temp_dlta.setText(LabelTempDelta);
		if ( windspd != null ) windspd.setText(LabelWindSpd);
		if ( winddir != null ) winddir.setText(LabelWindDir);
		if ( wind    != null ) wind.setText(LabelWindSpd + "  " + LabelWindDir);
		if ( windspd  != null ) windspd.setTextColor(WindSpdColor);
		if ( winddir  != null ) winddir.setTextColor(WindSpdColor);
		if ( wind     != null ) wind.setTextColor(WindSpdColor);

		if ( allt         != null ) allt.setText(LabelCeilingAltitude);
		if ( atemp      != null ) atemp.setText(LabelCeilingTemp);
		if ( atemp_dlta != null ) atemp_dlta.setText(LabelCeilingTempDelta);
	
		if ( awind    != null ) awind.setText(LabelCeilingWindSpd + "  " + LabelCeilingWindDir);
		if ( awind    != null ) awind.setTextColor(CeilingWindSpdColor);

		if ( timebar_label  != null ) 
		{
			if ( OriginalTimeBarLabel == null )
			{
				OriginalTimeBarLabel = timebar_label.getText().toString();
			}
			
			// The layout text is kept as a template on first use, because setText overwrites the
			// %s that later calls need.
			String LabelTime = OriginalTimeBarLabel.replace("%s", LabelTimeBar);
			timebar_label.setText(LabelTime);
		}

		TextView load_date  = (TextView)view.findViewById(R.id.load_date);
		if ( mDrawingPanelView.A.mFileDate != null )
		{
			String Date = new SimpleDateFormat("EEE MMM d h:mm a").format(mDrawingPanelView.A.mFileDate);
			load_date.setText("Graph data fetched " + Date);
		}
		else
		{
			load_date.setText("");
		}

		
		// Draws the graph title in the app title bar.
		getActivity().setTitle(mDrawingPanelView.A.Title);
	}

    public void onDayPicker(int position)
    {
    	final int DayOffset = PositionToDayOffset(position);

    	final View view = getView();
    	if ( view == null )
    	{
    		// Have not been inflated yet.
    		return;
    	}

    	DrawingPanel mDrawingPanelView = (DrawingPanel)view.findViewById(R.id.grid);
    	if ( mDrawingPanelView == null ) return;
    	
    	// Reselecting the current day does nothing. ReloadPreferences relies on this when it sets
    	// the spinner and the spinner reports the selection back.
    	if ( mDrawingPanelView.A.DayOffset != DayOffset )
    	{
    		mDrawingPanelView.A.DayOffset = DayOffset;
    		// The write is asynchronous, and while this fragment is registered it also triggers
    		// ReloadPreferences.
    		SharedPreferences.Editor input_values = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
    		input_values.putInt("prefDayOffset", DayOffset);
		    input_values.apply();
		    
    		FetchData();
    		
    		// Cached layers and soundings are dropped after FetchData, so the Update below redraws
    		// from the new day.
    		mDrawingPanelView.A.GraphBackGroundPLs = null;  // Force background layers to redraw.
    		mDrawingPanelView.A.ClearSoundingCache();
    		Update();
	    }
    } 
    
    public void onTimeSlider(int progress)
    {
    	final View view = getView();
    	if ( view == null )
    	{
    		// Have not been inflated yet.
    		return;
    	}

    	DrawingPanel mDrawingPanelView = (DrawingPanel)view.findViewById(R.id.grid);
    	if ( mDrawingPanelView != null )
    	{
    		// Just mark which index you want to see from the soundings. 
    		// It will be forced to a valid value during redraw.
    		mDrawingPanelView.A.DisplayIndex = progress;
	    	Update();
	    }
    }

    // Replaces the %TOKEN% placeholders in a url or file name with values for the given day offset.

    public String ReplaceTokens(String In, int ProposedDayOffset)
    {
		final View view = getView();
    	if ( view == null )
    	{
    		// Have not been inflated yet.
    		return In;
    	}

    	DrawingPanel mDrawingPanelView = (DrawingPanel)view.findViewById(R.id.grid);
    	
    	// The hour and window length also reach CacheFileName through the %HOUR% token, so
    	// switching the 24-hour preference changes which cache file a day maps to.
    	int Utc_Hour = 8; // Start hour of the day; midnight when showing 24 hours
    	final int Hours;
    	Activity activity = getActivity();
    	Context appContext;
    	if ( activity != null && (appContext = activity.getApplicationContext()) != null
    			&& PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("prefShow24Hours", false) )
    	{
    		Utc_Hour = 0;
    		Hours = 24;
    	}
    	else
    	{
    		Hours = 12;
    	}
    	
    	
		Calendar c1 = Calendar.getInstance();
		c1.set(Calendar.HOUR_OF_DAY, Utc_Hour);
		c1.clear(Calendar.MINUTE);
		c1.clear(Calendar.SECOND);
		c1.clear(Calendar.MILLISECOND);
		// Adding days rolls across month and year ends, so offsets of -5 to +4 always give a valid
		// calendar day.
		c1.add(Calendar.DAY_OF_MONTH, ProposedDayOffset);
		
		String dt = "";
	 	
	 	SimpleDateFormat sdf = new SimpleDateFormat("y MMM d HH", Locale.US);
	 	// The calendar holds the start hour in the device's own zone, but the tokens are printed
	 	// in GMT. In a zone five hours behind GMT, 08:00 local prints as hour 13, and the date can
	 	// roll to the next GMT day.
	 	sdf.setTimeZone(TimeZone.getTimeZone("GMT"));  // Do NOT use default zone, names are in GMT
	 	dt = sdf.format(c1.getTime());
	
	 	// The pattern yields four space-separated parts (year, short English month, day of month,
	 	// two-digit hour), which become DT[0] to DT[3] below. The pattern and this split must
	 	// change together.
	 	String DT[] = dt.split(" ");
	 	
	 	// Repeat the format in the new time API's. 
	 	
	 	int TimeT = (int)(c1.getTime().getTime() / 1000);
	 	String TimeB = Integer.toString(TimeT);
	 	
	 	// The window covers Hours plus one second past the start. With 12 hours, END_SEC is
	 	// START_SEC + 43201; with 24 hours, it is START_SEC + 86401.
	 	String TimeE = Integer.toString(TimeT + Hours*60*60 + 1);
	 	
		LOG.i(dt + " = " + Integer.toString(TimeT) + "(" + ProposedDayOffset + ")");
		
		return In.replace("%SERVER%",     MyUtils.SoundingServer)
		.replace("%YEAR%",       DT[0])
		.replace("%MONTH%",       DT[1])
		.replace("%DAY%",         DT[2])
		.replace("%HOUR%",        DT[3])
		.replace("%AIRPORT%",     MyUtils.DataSource.Airport.NOAAFormat)
		.replace("%DATASOURCE%",  MyUtils.DataSource.WeatherModel)
		.replace("%START_SEC%",   TimeB)
		.replace("%END_SEC%",     TimeE)
		.replace("%HOURS%",       Integer.toString(Hours));
	}

    public String CacheFileName(int ProposedDayOffset)
    {
    	String format = "%DATASOURCE%_%AIRPORT%_%YEAR%_%MONTH%_%DAY%_%HOUR%.txt";
    	return ReplaceTokens(format, ProposedDayOffset);
    }
    
    public boolean CacheFileExists(int ProposedDayOffset)
    {
    	try {
	    	File CacheDir  = getActivity().getCacheDir();      // Save copies to our private app cache directory
	    	File CacheFile = new File( CacheDir, CacheFileName(ProposedDayOffset) );
	    	
	    	// Any failure, such as a detached fragment, counts as no cache file.
	    	return ( CacheFile.exists());
    	} catch (Exception e) {}
    	
    	return false;
    }
    
    public boolean FileIsRecent(File CacheFile)
    { 
		long AgeInSeconds =  Utils.FileAgeSeconds(CacheFile);

    	// This means one hour: 60*60 = 3600 seconds.
    	return ( AgeInSeconds < 60*60 );
    }

	// In a thread, on behalf of the UI the we never want to become non-responsive, download the sounding data.

    public void FetchData()
    {
    	final View view = getView();
    	if ( view == null )
    	{
    		// Have not been inflated yet.
    		return;
    	}
    	
    	DrawingPanel mDrawingPanelView = (DrawingPanel)view.findViewById(R.id.grid);
    	
		mDrawingPanelView.A.mLoadFailed = false;
    	mDrawingPanelView.A.mSoundings = null;  // Put up a "loading data..." msg
    	
		try 
		{
			String PublicFile = CacheFileName(mDrawingPanelView.A.DayOffset);
			String Url        = "%SERVER%/get_soundings.cgi?data_source=%DATASOURCE%;n_hrs=%HOURS%.0;fcst_len=shortest;airport=%AIRPORT%;text=Ascii%20text%20%28GSD%20format%29;hydrometeors=false&startSecs=%START_SEC%&endSecs=%END_SEC%";
			
			// Past days never go to the network. They fall through to LoadGraphData, which reads
			// whatever cache file exists.
			if ( mDrawingPanelView.A.DayOffset < 0 ) 
			{
		      	// The user is selecting something that indicates a past day. Theseurls do not work 
		      	// , and they don't make sense to browser the internet for 
		      	// old data that doesn't exist.
			}
			else // Today or the future. OK to Browse network for data
			{
				String ReloadPath = "ReloadMarker.tag";

				File   CacheDir   = getActivity().getCacheDir();      // Save copies to our private app cache director
				File   ReloadFile = new File(CacheDir, ReloadPath);

				// The marker forces one fresh download: it and this day's cache file are removed,
				// so the check below always fetches.
				if ( ReloadFile.exists() )
				{
					ReloadFile.delete();
					File file = new File(CacheDir, PublicFile);
					if ( file.exists() ) file.delete();
				}
				
				File CacheFile = new File( CacheDir, PublicFile );
				
				// Don't trust cached data that is more than an hour old.

				if ( !CacheFile.exists() || !FileIsRecent(CacheFile) )
				{

					if ( MyUtils.DataSource.WeatherModel.equals("RAOB"))
					{
						Url = "%SERVER%/get_raobs.cgi?data_source=%DATASOURCE%;n_hrs=%HOURS%.0;fcst_len=shortest;airport=%AIRPORT%;text=Ascii%20text%20%28GSD%20format%29;hydrometeors=false&startSecs=%START_SEC%&endSecs=%END_SEC%";
					}

					Url = ReplaceTokens(Url, mDrawingPanelView.A.DayOffset);
		
					URL ProposedWebPage = new URL(Url);
		
					// A request for the same URL is not started twice. This also covers the
					// preference write in onDayPicker, which fires onSharedPreferenceChanged and
					// calls FetchData a second time.
					if ( _thread == null || !_thread._website.equals(ProposedWebPage))
					{
						// The handler runs LoadGraphData on the thread that created it, which is
						// the UI thread, when the download thread reports back.
						Handler sample_handler = new Handler() 
						{ 
							@Override
							public void handleMessage(Message msg) { LoadGraphData(); } 
						};
			
						_thread = new HttpGetThread(ProposedWebPage, PublicFile);
						_thread._Context = getActivity().getApplicationContext();
						_thread._Notifier = sample_handler;
						_thread.setRunning(true);
						_thread.start();
					}
				
					return;  // Because thread may have been triggered -- load will happen later.
				}      
			}
		} 
		catch (MalformedURLException e) 
		{
		}

  	  	// No way to cache the file, or a cache file that is recent enough
  	  	LoadGraphData();  // May do nothing, loads offline data if needed.
    }

    @Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.activity_main, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);

		// This static reference is overwritten by each new fragment instance.
		This = this;  // For global callbacks that need us
		
		setHasOptionsMenu(true);
		
	    super.onCreate(savedInstanceState);
	    
	    MyUtils.ReloadPreferences(getActivity().getApplicationContext()); // Graph happens to need much of this, get it now for prepersetest handlers
	    
	    final View view = getView();
	    
	    seekbar = (SeekBar) view.findViewById(R.id.timebar);
	    
		Handler handler = new Handler() 
		{ 
			@Override
			public void handleMessage(Message msg) 
			{
				Update();
			}
		};
	
		DrawingPanel mDrawingPanelView = (DrawingPanel)view.findViewById(R.id.grid);
		// The panel posts to this handler to refresh the labels on the UI thread.
		mDrawingPanelView.mUpdateHandle = handler;
		
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{
			@Override public void onStopTrackingTouch(SeekBar seekBar) { }
			@Override public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
			   onTimeSlider(progress);
			}
		});
	
		Spinner dayPicker = (Spinner)view.findViewById(R.id.day);
		dayPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) 
			{
				onDayPicker(position);
			}
			
			@Override
			public void onNothingSelected(AdapterView parent) { }
		});

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.settings, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) 
	{
		boolean IsFavourite = MyUtils.DataSource.isFavourite();
		
		MenuItem item;
		
		item = menu.findItem(R.id.add_favourite);
		if ( item != null ) item.setVisible(!IsFavourite);
		
		item = menu.findItem(R.id.remove_favourite);
		if ( item != null ) item.setVisible(IsFavourite);
	}

	public void SelectFavourite(int position)
	{
		// We need to write a preferences version of this data, so it comes back for real.
		
		GraphDataSource NewSelection = Favourites.DataSources.get(position);
		Activity activity = getActivity();
		if ( activity == null ) return;

		Context appContext = activity.getApplicationContext();
		if ( appContext != null )
		{
			SharedPreferences.Editor UserPreferences = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
			UserPreferences.putString("prefInputMethod", "AirportID");
			UserPreferences.putString("prefAirport", NewSelection.Airport.RawInput);
			UserPreferences.putString("prefDataSource", NewSelection.WeatherModel);
			// Choosing a favourite always returns to today.
			UserPreferences.putInt("prefDayOffset", 0);
			UserPreferences.apply();
			
			// This rereads the values just written. The listener also fires once the asynchronous
			// apply lands.
			ReloadPreferences();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // Items in group 42 are favourites, and their item ID is used directly as the index into
	    // Favourites.DataSources.
	    if ( item.getGroupId() == 42 )
	    {
	    	// We share a common group, and what we have there next it the side menu. They
	    	// are all favourites to select to present.
	    	SelectFavourite( item.getItemId() );
	    	return true;
	    }
	    
	    Context appContext = getActivity().getApplicationContext();  // Used for all handlers
	    
        switch (item.getItemId()) 
	    {
	        case R.id.toggle_zoom:
	        	View view = getView();
	        	if ( view != null )
	        	{
	        		DrawingPanel dp = (DrawingPanel)view.findViewById(R.id.grid);
	        		dp.ToggleZoom();
	        		Toast toast = Toast.makeText(appContext, "Toggle Zoom", Toast.LENGTH_SHORT);
	        		toast.show();
	        	}
	            return true;

	        case R.id.add_favourite:
	        	MyUtils.DataSource.setFavourite(true);
	
	        	getActivity().invalidateOptionsMenu();
	        	
	        	String favourites = appContext.getString(R.string.adding_to_favourites);
	
	       		Toast toast = Toast.makeText(appContext, String.format(favourites, MyUtils.DataSource.Airport.DisplayName), Toast.LENGTH_SHORT);
	       		toast.show();
	            return true;
	
	        case R.id.remove_favourite:  
	        	MyUtils.DataSource.setFavourite(false);
	        	
	        	getActivity().invalidateOptionsMenu();

	        	String remove = appContext.getString(R.string.remove_from_favourites);
	
	        	toast = Toast.makeText(appContext, String.format(remove, MyUtils.DataSource.Airport.DisplayName), Toast.LENGTH_SHORT);
	        	toast.show();
	        	return true;
	
	        case R.id.menu_settings:
	        	
	            // Too hard to do the +100 degree shift base isotherm, and old values draw.

	        	view = getView();
	        	if ( view != null )
	        	{
	        		DrawingPanel dp = (DrawingPanel)view.findViewById(R.id.grid);
	        		// Dropping the inspector makes the next LoadGraphData build a new one, which
	        		// resets the temperature origin and default matrix under the new settings.
	        		dp.A.m_Inspector = null;
	        	}
	        	
	        	Intent intent = new Intent(appContext, SettingsActivity.class);
	        	startActivity(intent);
	        	return true;  
	        	
			case R.id.menu_quick_start:
				Intent intent2 = new Intent(appContext, QuickStartActivity.class);
				startActivity(intent2);
				return true;  

			case R.id.email_me:
	        	Intent email = LOG.EmailLog(appContext);
	        	startActivity(email);
	        	return true;
	        	
	        default:
	        	return super.onOptionsItemSelected(item);
	    }
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();

    	// This registration is paired with the unregister in onPause, so preference changes only
    	// reload while the fragment is resumed.
    	PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
        
    	Context appContext  = getActivity().getApplicationContext();
    	// Favourites load before ReloadPreferences invalidates the menu, so onPrepareOptionsMenu
    	// sees current favourite state.
    	Favourites.LoadFavourites(appContext);
    	
    	ReloadPreferences();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
    	PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
		
    	Context appContext  = getActivity().getApplicationContext();
		Favourites.SaveFavourites(appContext);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) 
	{
		ReloadPreferences();
	}

	protected void ReloadPreferences()
	{
		MyUtils.ReloadPreferences(getActivity().getApplicationContext());
		
        Context c = getActivity().getApplicationContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
        
	    final View view = getView();
	    if ( view == null )
	    {
	    	return;
	    }

	    DrawingPanel dp = (DrawingPanel)view.findViewById(R.id.grid);
	    
	    dp.A.DrawSimpleLinework = !settings.getBoolean("prefFullGraphLines", false);
	    
	    // The day offset comes from preferences, not from the spinner, so a restored value wins
	    // over the current selection.
	    dp.A.DayOffset = settings.getInt("prefDayOffset", 0);
	    
	    {
	    	Spinner dayPicker = (Spinner)getView().findViewById(R.id.day);
	    	dayPicker.setSelection(DayOffsetToPosition(dp.A.DayOffset));
	    }
	    
	    // Make sure the menus are correct
        getActivity().invalidateOptionsMenu();

	    // Use default value, or last value used. Don't auto select current forecast, 
		// regardless of week day.

		FetchData();
		
		dp.A.GraphBackGroundPLs = null;  // Force background layers to redraw.
		dp.A.ClearSoundingCache();
		Update();
	}
	
	@Override
	public void onStart()
	{
    	// The app is starting to use its instance.
		super.onStart();
	    
	    WayPoints.PrepareWayPointDir();
		
		// Restore the last time slider position.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
    	// Without a saved value, the slider starts at index 4. LoadGraphData later clamps the
    	// maximum to the data.
    	int Index     = settings.getInt("TimeSlider", 4);
    	
    	seekbar.setProgress(Index);
    	// This is called explicitly as well as through setProgress, because setProgress does not
    	// report a change when the value is unchanged.
    	onTimeSlider(Index);
    	
    	// Open the drawer only on the first start, if the user wants it.
    	
    	boolean StartWithOpenDrawer = settings.getBoolean("prefStartWithDrawerOpen", true);
    	if ( MyApplication.OpenDrawerOnCreate && StartWithOpenDrawer ) ((MainActivity)getActivity()).OpenDrawer();  
    	
    	// The drawer opens at most once per application run, whatever the preference.
    	MyApplication.OpenDrawerOnCreate = false;
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// put time slider in the settings
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
		settings.putInt("TimeSlider", seekbar.getProgress());
		
		DrawingPanel DPanel = null;
			
	    final View view = getView();
	    if ( view != null )
	    {
	    	DPanel = (DrawingPanel)view.findViewById(R.id.grid);
		}

		// Without an inspector, the stored values are removed so an older inspector state is not
		// restored later.
		if ( DPanel != null && DPanel.A.m_Inspector != null )
		{
		    settings.putInt("InspectorAltitude", DPanel.A.m_Inspector.m_SetAltitude);
		    settings.putFloat("InspectorTemperature", (float)DPanel.A.m_Inspector.m_SetTemperature);
		}
		else
		{
	    	settings.remove("InspectorAltitude");
	    	settings.remove("InspectorTemperature");
		}
		
		// One apply commits the slider position and the inspector values together.
		settings.apply();
	}
	
}
