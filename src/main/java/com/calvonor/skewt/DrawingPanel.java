/*
 * Shows a chart on a SurfaceView and turns touch gestures into changes to the drawing state held
 * in the field A, which also does the actual drawing in onDraw. A one-finger drag either pans the
 * chart or moves the inspector point, depending on where it starts. A pinch scales around the
 * fingers, a double tap switches between the default view and the last zoom the user made, and a
 * single tap places a hint that snaps to nearby features. A fast horizontal fling plays an
 * animation and then restarts the app. surfaceCreated must run before any touch arrives, because
 * it builds both gesture detectors, and mUpdateHandle must be set before SetInspectPoint is
 * called.
 */
package com.calvonor.skewt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Receives its own surface callbacks. All chart state lives in A, and the inner listener classes
 * read and change A directly.
 */
public class DrawingPanel extends SurfaceView implements SurfaceHolder.Callback{
	Artist A = new Artist();
	GestureDetector gestureDetector;	
	ScaleGestureDetector mScaleDetector;
	Handler mUpdateHandle;
	/**
	 * Holds the view as the user last panned or pinched it, so a double tap can return to it after
	 * a reset.
	 */
	ZoomMemory User_Zoom = new ZoomMemory();
	
	public DrawingPanel(Context Context) {
		super(Context);
		getHolder().addCallback(this);
	}
	public DrawingPanel(Context context, AttributeSet attributeset)
	{
		super(context, attributeset);
		getHolder().addCallback(this);
	}
	
	/**
	 * Clears the cached sounding data, then asks the inspector to take the current display index.
	 * It reads the index back, so any change the inspector makes to it is copied into
	 * A.DisplayIndex.
	 */
	public void Update()
	{
		A.ClearSoundingCache();
				
		if (A.m_Inspector != null)
		{
			A.m_Inspector.SetDisplayIndex(A.DisplayIndex);
			A.DisplayIndex = A.m_Inspector.m_DisplayIndex;
		}
		
		// Sets one of three titles: the source's long name once soundings exist, a "no data"
		// message after a failed load, and a "loading" message otherwise.
		if(A.mSoundings != null)
			A.Title = MyUtils.DataSource.LongName();
		else if(A.mLoadFailed) A.Title = String.format(getContext().getString(R.string.no_data_found),  MyUtils.DataSource.ShortName());
		else A.Title = String.format(getContext().getString(R.string.loading_dotdotdot),  MyUtils.DataSource.LongName());

		// Only schedules a redraw; the drawing itself happens later in onDraw.
		invalidate();
	}
		
	@Override
	public void onDraw(Canvas canvas)
	{
		A.onDraw(canvas);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		A.Owner = this;
		// SurfaceView skips onDraw by default, so without this call the chart would never be
		// painted through onDraw.
		setWillNotDraw(false);
		
		A.setDefaultMatrix();
		A.LoadResources(this.getResources());
		A.Update();
		
		// Storing the start-up view means the first double tap finds the user zoom current and
		// resets to the default scale.
		User_Zoom.SaveUserZoom(A);//set initial user zoom
		// The detectors exist only from here on, and onTouchEvent uses them without checking for
		// null.
		gestureDetector = new GestureDetector(getContext(), new MyGestureListener());
		mScaleDetector = new ScaleGestureDetector(getContext(), new MyScaleGestureListener());
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Moves the inspector to a new altitude and temperature, then rebuilds the hint for that spot.
	 */
	public void SetInspectPoint(int Altitude, double Temperature, boolean RetainTempDelta)
	{
		if (A.m_Inspector != null)
		{
			// The offset is read before SetPoint changes the spot. Example: temperature 20 and
			// observed 18 give an offset of 2; if the observed temperature at the new altitude is
			// 15, the second SetPoint places the spot at 17.
			double TempDelta = A.m_Inspector.m_Spot.m_Temperature - A.m_Inspector.m_Spot.m_ObservedTemp;
			A.m_Inspector.SetPoint(Altitude, Temperature);
			if (RetainTempDelta)
				A.m_Inspector.SetPoint(Altitude, A.m_Inspector.m_Spot.m_ObservedTemp + TempDelta);
			// CoordHelper is used as a converter here: pressure and temperature go in, and chart
			// x/y are read back for the hint position.
			A.CoordHelper.SetPressureTemperature(A.m_Inspector.m_Spot.m_Pressure, A.m_Inspector.m_Spot.m_Temperature);
			A.DrawInspectorHintAlpha = 500;
			A.HintPt = new XY(A.CoordHelper.m_X, A.CoordHelper.m_Y);
			A.HintSpot = new SpotReading();
			A.m_Inspector.UpdateReading(A.HintSpot, A.m_Inspector.m_Spot.m_Altitude, A.m_Inspector.m_Spot.m_Temperature);
			// Sends message 0 to the update handler, which must already be assigned.
			mUpdateHandle.sendEmptyMessage(0);
			A.ClearInspectorCache();
			invalidate();
		}
 	}
	
	/**
	 * When the view still matches the saved user zoom, it returns to scale 1.0 and the default
	 * origin; otherwise it restores the saved zoom. Repeated calls therefore switch back and forth
	 * between the two.
	 */
	public void ToggleZoom()
	{
		A.HintPt = null;
		if(User_Zoom.IsCurrent(A))
		{
			A.CoordHelper.SetDefaultScale(1.0);
			A.SetTempOrigin();			
			A.setDefaultMatrix();
		}
		else
			User_Zoom.RestoreUserZoom(A);
		A.Update();
		
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Every event goes to both detectors, so a drag and a pinch are tracked side by side.
		// Returning true keeps the rest of the gesture coming to this view.
		gestureDetector.onTouchEvent(event);
		mScaleDetector.onTouchEvent(event);
		super.onTouchEvent(event);
		return  true;
	}
	
    /**
     * Picked in onDown and read by onScroll and onMoveInspectorPt for the rest of that drag.
     */
    public enum MoveTypes{
        MOVE_MAP, MOVE_ALL, MOVE_ALTITUDE, MOVE_TEMPERATURE
    };
    
    /**
     * Returned by SnapHintPt to say which feature a point snapped to; HIT_NONE means nothing was
     * within range.
     */
    public enum HitTargetTypes{
    	HIT_NONE,
    	HIT_TEMPORIGIN,
    	HIT_DEWPTORIGIN,
    	HIT_INSPECTOR,
    	HIT_INSPECTORTEMP,
    	HIT_INSPECTORDEWPT,
    	HIT_CLOUDBASE,
    	HIT_LIFTTOP,
    	HIT_TEMP,
    	HIT_DEWPT,
    	HIT_MIXING,
    	HIT_LIFT,    	
    };

	public class MyScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		
	    /**
	     * Span at the previous callback, so each onScale applies only the change since then.
	     */
	    double mLastSpan;

        // Detects that new pointers are going to be placed down on the screen.
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mLastSpan = detector.getCurrentSpan();
            return true;
        }

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

	        
	        // Get focus coordinates in pixels.
	        float[] coords = { detector.getFocusX(), detector.getFocusY() };
		
	        // Convert focus coordinates to graph coordinates.
	        A.MInvert.mapPoints(coords);
	        
	        // Scale by change in span.
	        float scaleChange = (float) ((detector.getCurrentSpan() - mLastSpan) / mLastSpan);
	        //amplify it a bit
	        scaleChange *= 1.5F;
	        // Example: a span going from 200 to 220 gives (220 - 200) / 200 = 0.1, amplified to
	        // 0.15, so the factor passed is 1.15.
	        float x = A.ApplyScale(1.0F + scaleChange);
	        // The factor returned by A.ApplyScale is passed on with the pinch focus already
	        // converted to graph coordinates.
	        A.CoordHelper.ApplyScale(x, coords[0], coords[1]);
	        User_Zoom.SaveUserZoom(A);
            A.ClearSoundingCache();
            // Resetting the reference span keeps the next step relative instead of cumulative.
            mLastSpan = detector.getCurrentSpan();
			
			return true;
		}
	    
	}	
	
	public class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Keeps its value from onDown through every onScroll of the same drag.
		 */
		MoveTypes Move = MoveTypes.MOVE_MAP;
		
		// pick what a drag will move, based on where the touch starts
		@Override
		public boolean onDown(MotionEvent event) 
		{	
			// Multi-touch events are left to the scale detector.
			if (event.getPointerCount() > 1)
				return true;
			
			Move = MoveTypes.MOVE_MAP;
			
			// InspectorAt is compared with raw event coordinates, so it holds a screen position.
			if (A.InspectorAt != null)
			{
				// The bottom-right corner of the graph, mapped to screen pixels, serves as the
				// reference for the right and bottom edge handles.
				float[] Origin = new float[]{A.GraphRect.right, A.GraphRect.bottom};
				A.M.mapPoints(Origin);
				float DX = Math.abs(event.getX() - A.InspectorAt[0]);
				float DY = Math.abs(event.getY() - A.InspectorAt[1]);
				
				float XDelta = event.getX() - Origin[0];
				float YDelta = event.getY() - Origin[1];
				
				// The altitude handle matches a touch that is level with the inspector within the
				// bar height and not more than a spot width left of the right edge. It must also
				// be horizontally nearer that edge than the inspector. The temperature test
				// mirrors this against the bottom edge, and a touch near the spot itself moves
				// both values. The altitude test is checked first.
				if ((DY < A.vBarBmp.getHeight()) && (XDelta > -A.SpotBmp.getWidth()) && (Math.abs(XDelta) < DX))
					Move = MoveTypes.MOVE_ALTITUDE;
				else if ((DX < A.hBarBmp.getWidth()) && (YDelta > -A.SpotBmp.getHeight()) && (Math.abs(YDelta) < DY))
					Move = MoveTypes.MOVE_TEMPERATURE;					
				else if ((DX < A.SpotBmp.getWidth()) && (DY < A.SpotBmp.getHeight()))
					Move = MoveTypes.MOVE_ALL;
					
				if (Move != MoveTypes.MOVE_MAP)
				{
					// When a drag of the inspector starts, the hint appears at the inspector's
					// current position.
					A.CoordHelper.SetAltitudeTemperature(A.m_Inspector.m_Spot.m_Altitude, A.m_Inspector.m_Spot.m_Temperature);
					//show the hint at the inspector spot
					A.HintPt = new XY(A.CoordHelper.m_X, A.CoordHelper.m_Y);
					A.DrawInspectorHintAlpha = 500;
					
				}
				
			}
		    return true;
		}
			
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float	distanceX, float distanceY ) {
			if (e1.getPointerCount() > 1)
				return true;
			if(e2.getPointerCount() > 1)
				return true;
			if (Move == MoveTypes.MOVE_ALL || Move == MoveTypes.MOVE_ALTITUDE || Move == MoveTypes.MOVE_TEMPERATURE)
				onMoveInspectorPt(e2);
			else if (Move == MoveTypes.MOVE_MAP)
			{
				// The two points are a distance of (distanceX, distanceY) apart on screen. After
				// mapping both, Delta_X and Delta_Y are that same distance expressed in graph
				// units.
				float[] Last = new float[]{e2.getX() - distanceX, e2.getY() - distanceY};
				A.MInvert.mapPoints(Last);

				float[] This = new float[]{e2.getX(), e2.getY()};
				A.MInvert.mapPoints(This);
				
				float Delta_X = This[0] - Last[0];
				float Delta_Y = This[1] - Last[1];
							
				A.CoordHelper.MoveOrigin(Delta_X, Delta_Y);

				// Saved after every pan so a later double tap can return to this view.
				User_Zoom.SaveUserZoom(A);
				A.Update();
			}
				
			return  true;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent event) {
			if (event.getPointerCount() > 1)
				return true;

		      ToggleZoom();							
			return  true;
		}
		
		/**
		 * Dist carries the best squared distance found so far across calls, with -1 meaning none
		 * yet. A candidate wins only if it lies inside a square of half-width Distance and is
		 * strictly nearer than the best so far. Example: offsets 3 and 4 give 25; if Dist holds
		 * 36, the method returns true and stores 25. With Distance 0 nothing can match.
		 */
		public boolean AreClose(XY P1, XY P2, float[] Dist, int Distance) {
		float X = Math.abs(P1.m_X - P2.m_X);
		float Y = Math.abs(P1.m_Y - P2.m_Y);

		if ((X < Distance) && (Y < Distance))
		{
			float Test = X * X  + Y * Y;
			if ((Dist[0] == -1) || (Test < Dist[0]))
			{
				Dist[0] = Test;
				return true;
			}
				
		}

		return false;
		}
		
		/**
		 * Changes pt in place and cuts it to whole pixels, so callers pass a copy when they still
		 * need the original.
		 */
		public void ToScreenPixels(XY pt)
		{
			float[] coords = new float[] {pt.m_X, pt.m_Y};
	        A.M.mapPoints(coords);
	        pt.m_X = (int)coords[0];
	        pt.m_Y = (int)coords[1];			
		}
		
		public boolean SnapToOrigin(XY hit)
		{
			// The radius is 0 unless the whole spot is being dragged, so snapping only happens in
			// MOVE_ALL.
			int Distance = (Move == MoveTypes.MOVE_ALL ? (A.SpotBmp.getWidth() / 2) : 0);
			float[] Dist = {-1};
			XY P, B;
			P = new XY(hit);
			ToScreenPixels(P);
	        
	        if (A.TempPL != null)
	        	if (A.TempPL.m_Pts.size() >= 1)
	        	{
	        		B = A.TempPL.m_Pts.get(0);
	        		B = new XY(B); 	ToScreenPixels(B);
	        		if (AreClose(P, B, Dist, Distance))
	        			return true;
	        	}

			return false;
		}
		
		/**
		 * Checks candidates in three tiers: the two curve origins, then the markers and the three
		 * inspector points, then the nearest points on the plot lines. A hit in one tier returns
		 * before later tiers are tried. Within a tier, a later candidate replaces an earlier one
		 * only if it is strictly closer, because Dist is shared. Out receives the winner in graph
		 * coordinates, not screen pixels.
		 */
		public HitTargetTypes SnapHintPt(XY In, XY Out)
		{
			int Distance = A.SpotBmp.getWidth() / 2;
			HitTargetTypes Result = HitTargetTypes.HIT_NONE;
			float[] Dist = {-1};
			XY P;
			XY B;
			XY Pt;
			
			// Copied first, so writing to Out (which may be the same object as In) does not move
			// the screen reference point.
			P = new XY(In);
			ToScreenPixels(P);
	        
	        if (A.TempPL != null)
	        	if (A.TempPL.m_Pts.size() >= 1)
	        	{
	        		Pt = A.TempPL.m_Pts.get(0);
					B = new XY(Pt);  ToScreenPixels(B);
	        		if (AreClose(P, B, Dist, Distance))
	        		{
	        			if (Out != null)
	        			{
	        				Out.m_X = Pt.m_X;
	        				Out.m_Y = Pt.m_Y;
	        			}
	        			Result= HitTargetTypes.HIT_TEMPORIGIN;
	        		}
	        	}	        		

	        if (A.DewPtPL != null)
	        	if (A.DewPtPL.m_Pts.size() >= 1)
	        	{
	        		Pt = A.DewPtPL.m_Pts.get(0);
	        		B = new XY(Pt);  ToScreenPixels(B);
	        		if (AreClose(P, B, Dist, Distance))
	        		{
	        			if (Out != null)
	        			{
	        				Out.m_X = Pt.m_X;
	        				Out.m_Y = Pt.m_Y;
	        			}
	        			Result=  HitTargetTypes.HIT_DEWPTORIGIN;
	        		}
	        	}
	        		
	        if (Result != HitTargetTypes.HIT_NONE)
	        	return Result;
	        //return early if we already have a hit
	        
	        
	        if (A.CloudBase != null)
	        {
	        	B = new XY(A.CloudBase);  ToScreenPixels(B);
        		if (AreClose(P, B, Dist, Distance))
        		{
        			if (Out != null)
        			{
        				Out.m_X = A.CloudBase.m_X;
        				Out.m_Y = A.CloudBase.m_Y;
        			}
        			Result =  HitTargetTypes.HIT_CLOUDBASE;
        		}

	        }	        	
	        if (A.LiftTop != null)
	        {
	        	B = new XY(A.LiftTop);    ToScreenPixels(B);
        		if (AreClose(P, B, Dist, Distance))
        		{
        			if (Out != null)
        			{
        				Out.m_X = A.LiftTop.m_X;
        				Out.m_Y = A.LiftTop.m_Y;
        			}
        			Result= HitTargetTypes.HIT_LIFTTOP;
        		}
	        }
	        
	        if (A.m_Inspector != null)	//get spot on inspector stage line
	        {
	        	// This changes CoordHelper's state, and its x/y are copied into Out before the
	        	// next conversion overwrites them.
	        	A.CoordHelper.SetPressureTemperature(A.m_Inspector.m_Spot.m_Pressure, A.m_Inspector.m_Spot.m_Temperature);
	        	B = new XY(A.CoordHelper.m_X, A.CoordHelper.m_Y);  ToScreenPixels(B);
        		if (AreClose(P, B, Dist, Distance))
        		{
        			if (Out != null)
        			{
        				Out.m_X = A.CoordHelper.m_X;
        				Out.m_Y = A.CoordHelper.m_Y;
        			}
        			Result=  HitTargetTypes.HIT_INSPECTOR;
        		}
	        }
	        	
	        if (A.m_Inspector != null)	//get spot on inspector stage line
	        {
	        	A.CoordHelper.SetPressureTemperature(A.m_Inspector.m_Spot.m_Pressure, A.m_Inspector.m_Spot.m_ObservedTemp);
	        	B = new XY(A.CoordHelper.m_X, A.CoordHelper.m_Y);  ToScreenPixels(B);
        		if (AreClose(P, B, Dist, Distance))
        		{
        			if (Out != null)
        			{
        				Out.m_X = A.CoordHelper.m_X;
        				Out.m_Y = A.CoordHelper.m_Y;
        			}
        			Result= HitTargetTypes.HIT_INSPECTORTEMP;
        		}
	        }
	        	
	        if (A.m_Inspector != null)	//get spot on inspector stage line
	        {
	        	A.CoordHelper.SetPressureTemperature(A.m_Inspector.m_Spot.m_Pressure, A.m_Inspector.m_Spot.m_DewPt);
	        	B = new XY(A.CoordHelper.m_X, A.CoordHelper.m_Y);  ToScreenPixels(B);
        		if (AreClose(P, B, Dist, Distance))
        		{
        			if (Out != null)
        			{
        				Out.m_X = A.CoordHelper.m_X;
        				Out.m_Y = A.CoordHelper.m_Y;
        			}
        			Result = HitTargetTypes.HIT_INSPECTORDEWPT;
        		}
	        }
	
	        if (Result != HitTargetTypes.HIT_NONE)
	        	return Result;
	        //return early if we already have a hit
	        
	        //Now snap to plot lines
	        if (A.TempPL != null)
	        {
	        	Pt = new XY(0, 0);
	        	// Only when ClosestPt returns true is there a candidate point on the line to test.
	        	if (A.TempPL.ClosestPt(In, Pt))
	        	{
	        		B= new XY(Pt); ToScreenPixels(B);
	        		if (AreClose(P, B, Dist, Distance))
	        		{
	        			if (Out != null)
	        			{
	        				Out.m_X = Pt.m_X;
	        				Out.m_Y = Pt.m_Y;
	        			}
	        			Result = HitTargetTypes.HIT_TEMP;
	        		}
	        	}
	        	
	        }
	        	
	        if (A.DewPtPL != null)
	        {
	        	Pt = new XY(0, 0);
	        	if (A.DewPtPL.ClosestPt(In, Pt))
	        	{
	        		B= new XY(Pt); ToScreenPixels(B);
	        		if (AreClose(P, B, Dist, Distance))
	        		{
	        			if (Out != null)
	        			{
	        				Out.m_X = Pt.m_X;
	        				Out.m_Y = Pt.m_Y;
	        			}
	        			Result = HitTargetTypes.HIT_DEWPT;
	        		}
	        	}
	        }
	        	
	        if (A.MixingPL != null)
	        {
	        	Pt = new XY(0, 0);
	        	if (A.MixingPL.ClosestPt(In, Pt))
	        	{
	        		B= new XY(Pt); ToScreenPixels(B);
	        		if (AreClose(P, B, Dist, Distance))
	        		{
	        			if (Out != null)
	        			{
	        				Out.m_X = Pt.m_X;
	        				Out.m_Y = Pt.m_Y;
	        			}
	        			Result = HitTargetTypes.HIT_MIXING;
	        		}
	        	}
	        }
	        	
	        if (A.LiftRatePL != null)
	        {
	        	Pt = new XY(0, 0);
	        	if (A.LiftRatePL.ClosestPt(In, Pt))
	        	{
	        		B= new XY(Pt); ToScreenPixels(B);
	        		if (AreClose(P, B, Dist, Distance))
	        		{
	        			if (Out != null)
	        			{
	        				Out.m_X = Pt.m_X;
	        				Out.m_Y = Pt.m_Y;
	        			}
	        			Result = HitTargetTypes.HIT_LIFT;
	        		}
	        	}
	        }	        	
			
			return Result;
		}
				
		
		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			if (event.getPointerCount() > 1)
				return true;
			// The touch is converted to graph coordinates before being tested against GraphRect.
			float[] dst = new float[]{event.getX(), event.getY()};
			A.MInvert.mapPoints(dst);
			int saveDHA = A.DrawInspectorHintAlpha;
			if ((A.m_Inspector != null) && (A.GraphRect.contains((int)dst[0], (int)dst[1])))
			{	
				// A tap inside the graph snaps to the nearest feature, and the hint reading is
				// taken at the snapped point. The snap result type is not used.
				A.HintPt = new XY((int)dst[0], (int)dst[1]);
				//snap HintPt to a nearby origin, marker or plot line
				SnapHintPt(A.HintPt, A.HintPt);
		        A.CoordHelper.SetXY(A.HintPt.m_X, A.HintPt.m_Y);
			    A.HintSpot = new SpotReading();
			    A.m_Inspector.UpdateReading(A.HintSpot, A.CoordHelper.m_Altitude, A.CoordHelper.m_Temperature);
			    A.HintType = Artist.HintTypes.HINT_SPOT;
			    A.DrawInspectorHintAlpha = 500;
			    
			}
			else if ((A.m_Inspector != null) && (A.GraphRect.contains(0, (int)dst[1])) && (A.GraphRect.right < (int)dst[0]) && ((int)dst[0] < 1100))
		   {	
				// A tap to the right of the graph, level with it and with x under 1100, gives a
				// wind hint at the unsnapped point.
				A.HintPt = new XY((int)dst[0], (int)dst[1]);
		        A.CoordHelper.SetXY(A.HintPt.m_X, A.HintPt.m_Y);
			    A.HintSpot = new SpotReading();
			    A.m_Inspector.UpdateReading(A.HintSpot, A.CoordHelper.m_Altitude, A.CoordHelper.m_Temperature);
			    A.HintType = Artist.HintTypes.HINT_WIND;
			    A.DrawInspectorHintAlpha = 500;
		   }
			else
			       A.DrawInspectorHintAlpha = 0;		//kill hint

			invalidate();
			return true;	
		}

		public void onMoveInspectorPt(MotionEvent e)
		{
			
			if (e.getPointerCount() > 1)
				return;
			
			if (A.m_Inspector == null)
				return;
			
			float[] event = new float[]{e.getX(), e.getY()};
			A.MInvert.mapPoints(event);
			
			// The spot's current chart position is the default for whichever axis the drag does
			// not change.
			A.CoordHelper.SetAltitudeTemperature(A.m_Inspector.m_Spot.m_Altitude, A.m_Inspector.m_Spot.m_Temperature);
			//current position of the inspector spot
			float Temp = A.CoordHelper.m_X;
			float Alt = A.CoordHelper.m_Y;
			
			float TouchX = event[0];
			float TouchY = event[1];

			float NewTemp;
			float NewAlt;
			NewTemp = Temp;
			NewAlt = Alt;
			A.HintType = Artist.HintTypes.HINT_SPOT;
			// MOVE_ALTITUDE, or a touch right of the graph, keeps the x value. MOVE_TEMPERATURE
			// keeps the y value. MOVE_ALL takes both from the touch.
			if (Move == MoveTypes.MOVE_ALTITUDE)
			{
				A.HintType = Artist.HintTypes.HINT_ALTITUDE;
			}
			else if (TouchX > A.GraphRect.right) // right of the graph: only the altitude moves
			{
				A.HintType = Artist.HintTypes.HINT_ALTITUDE;
			}
			else
				NewTemp = TouchX;
			if (Move == MoveTypes.MOVE_TEMPERATURE)
			{
				A.HintType = Artist.HintTypes.HINT_TEMPERATURE;
			}
			else
				NewAlt = TouchY;
			
			// NewAlt is capped at the y of the inspector's minimum altitude; a larger y is pulled
			// back to it.
			int MinAlt = A.m_Inspector.MinAltitude();
			A.CoordHelper.SetAltitude(MinAlt);
			
			if (NewAlt > A.CoordHelper.m_Y)
				NewAlt = A.CoordHelper.m_Y;	

			// Points that end up outside the graph are ignored, so the inspector stays where it
			// was.
			if (A.GraphRect.contains((int)NewTemp, (int)NewAlt))
			{
			   XY T = new XY(NewTemp, NewAlt);
				// In MOVE_ALL, dropping near the temperature origin passes the fixed 99999 values
				// instead of the touch position.
				if ((Move == MoveTypes.MOVE_ALL) && SnapToOrigin(T)){
					//Disable if Moving just altitude or temperature
					SetInspectPoint(99999, 99999, false);
				}
				else					
				{
					A.CoordHelper.SetXY(NewTemp, NewAlt);
					// The temperature offset is kept only for altitude-only drags.
					SetInspectPoint(A.CoordHelper.m_Altitude, A.CoordHelper.m_Temperature, Move == MoveTypes.MOVE_ALTITUDE);
				}
			}
		
		}

	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    		Log.i("Dummy", String.format("Velocity=%f", velocityX));
	    		// Only flings faster than 4000 in horizontal velocity start the restart animation;
	    		// slower flings do nothing.
	    		if(Math.abs(velocityX) > 4000)	{
	    				DrawingPanel Panel = (DrawingPanel)DrawingPanel.this.findViewById(R.id.grid);
	    				Animation animation = AnimationUtils.loadAnimation(DrawingPanel.this.getContext(), R.anim.hyperspace_jump);
	    				animation.setAnimationListener(new Animation.AnimationListener()
	    				{   			
	    					@Override
	    					public void onAnimationEnd(Animation animation) {										
	    						DrawingPanel Panel = (DrawingPanel)DrawingPanel.this.findViewById(R.id.grid);
	    						// Runs after the animation ends: resets the view, writes a marker
	    						// file, saves favourites, schedules a relaunch, then ends the
	    						// process.
	    						Panel.A.setDefaultMatrix();
	   
	    						//leave a marker file so the next start knows it is a reload
	    						FileOutputStream Str = null;
	    						try
	    						{
		    						File ReloadMarker = new File(DrawingPanel.this.getContext().getCacheDir(), "ReloadMarker.tag");
		    						// createNewFile returns false when the file already exists, so
		    						// an existing marker is left as it is.
		    						if (ReloadMarker.createNewFile() && ReloadMarker.isFile())
		    						{
			    						String Text = "Blarg";
			    						Str = new FileOutputStream(ReloadMarker);
			    						Str.write(Text.getBytes());
			    						Str.flush();
			    						Str.close();
		    						}
	    						} catch (IOException e) {		    							
	    							e.printStackTrace();
	    						} 
	    						finally
	    						{	    							
    								if (Str != null)
    									try {
    										Str.close();
    									} catch (IOException e) {
    										e.printStackTrace();
    									}		        								        							
	    						}
	    						// Favourites are saved before the process ends, since nothing runs
	    						// after System.exit.
	    						Favourites.SaveFavourites(DrawingPanel.this.getContext());
	    						Intent mStartActivity = new Intent(DrawingPanel.this.getContext(), MainActivity.class);
	    						int EXIT = 123456;
	    						PendingIntent mPendingIntent = PendingIntent.getActivity(DrawingPanel.this.getContext(), EXIT, mStartActivity, 
	    						                      PendingIntent.FLAG_CANCEL_CURRENT);
	    						AlarmManager mgr = (AlarmManager)DrawingPanel.this.getContext().getSystemService(Context.ALARM_SERVICE);
	    						mgr.set(AlarmManager.RTC, System.currentTimeMillis()  + 100, mPendingIntent);
	    						// Ending the process leaves the alarm set 100 ms earlier to start
	    						// MainActivity again.
	    						System.exit(0);

	    					}

	    					@Override
	    					public void onAnimationRepeat(Animation animation) {
	    					}

	    					@Override
	    					public void onAnimationStart(Animation animation) {
	    					}
	    					
	        		});
	        		Panel.startAnimation(animation);	
	        		
	        	}
			return true;
	    }
	}
	
	
}
