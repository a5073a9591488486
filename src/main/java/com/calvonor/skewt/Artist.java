/*
 * Draws a skew-T style sounding chart onto a Canvas: a temperature/altitude plot with background
 * reference lines, the sounding's temperature and dew point traces, a lifted-parcel curve with a
 * shaded lift zone, and a wind-speed strip to its right. Geometry is built lazily by PrepareData,
 * which onDraw calls on every frame, into cached PolyLines and Paths taken from mSoundings at
 * DisplayIndex and from the inspector's spot reading. Every point passes through the shared
 * CoordHelper, whose m_X, m_Y, m_Altitude and m_Temperature fields must be read straight after
 * each Set call. Update and the two Clear methods null those caches so the next draw rebuilds
 * them. Zoom lives in M and MInvert, built by getMatrix from the scales CalcScales derives from
 * the owner's size, and LoadResources must supply the bitmaps before onDraw paints more than a
 * white fill.
 */
package com.calvonor.skewt;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class Artist 
{
    /**
     * View this artist draws for; its Context supplies strings and the inflater, its size drives
     * CalcScales, and invalidate() requests redraws, so it must be set before Update, ApplyMatrix
     * or onDraw run.
     */
    SurfaceView Owner;
	
	/**
	 * Single shared converter: each Set call overwrites its output fields, so values are read
	 * immediately after setting, and MakeD_SALR even relies on the coordinates left by its own
	 * previous step when it records the cloud base.
	 */
	GraphCoordConverter CoordHelper = new GraphCoordConverter();
	/**
	 * One Paint is reused by every drawing step and keeps its colour, width, style and alpha
	 * between steps and frames, so each step sets whatever it relies on before drawing.
	 */
	Paint paint = new Paint();
    Bitmap WindSockBmp;
    Bitmap SpotBmp;
    Bitmap vBarBmp;
    Bitmap hBarBmp;
    Bitmap BackgroundBmp;
	/**
	 * M maps graph units (plot 0..800, wind strip 800..1400) to view pixels; MInvert is recomputed
	 * by ApplyMatrix whenever M changes so the two stay in step.
	 */
	Matrix M = new Matrix();
	Matrix MInvert = new Matrix();
	/**
	 * Current zoom factor; ApplyScale keeps it between Default_Scale and Zoomed_Scale.
	 */
	float MagnificationScale = 1.0f;
	
	Soundings mSoundings = null;
	Date mFileDate = null;
	boolean mLoadFailed = false;		// display no data message...
	int DisplayIndex = 0;				// current day index into the soundings data
	int DayOffset = 0;					// how many days away from today we're looking at

	/**
	 * Zero hides the hint popup; exactly 255 holds it fully visible; any other positive value is
	 * drawn clamped to 255 and fades by 20 per frame in onDraw.
	 */
	int DrawInspectorHintAlpha = 0;
	String Title = "";					// graph title, or the no data / loading message
	Inspector m_Inspector = null;
	/**
	 * Plot area in graph units; the wind strip to its right is laid out with fixed coordinates in
	 * onDraw rather than from this rectangle.
	 */
	Rect GraphRect = new Rect(0, 0, 800, 800);
    /**
     * When true, onDraw skips the DALR, SALR and mixing-ratio background lines, though PrepareData
     * still builds them.
     */
    boolean DrawSimpleLinework = true;

    // X-Axis temperature labels
    final double[] CValues = {-40, -30, -20, -10, 0, 10, 20, 30, 40};
    final double[] FValues = {-40, -30, -20, -10, 0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110};

    /**
     * Inspector spot position in view pixels as of the last onDraw, or null when there is no
     * inspector.
     */
    float[] InspectorAt = null;
    /**
     * Cached traces in graph units; null means the next PrepareData rebuilds them from the current
     * data and inspector.
     */
    PolyLine DewPtPL = null;
    PolyLine MixingPL = null;
    PolyLine LiftRatePL = null;
    PolyLine TempPL = null;
    /**
     * Graph-unit markers set by MakeD_SALR and MakeLiftZonePath and drawn as short ticks by
     * onDraw.
     */
    XY CloudBase = null;
    XY LiftTop = null;
    /**
     * HintPt and HintSpot must both be non-null, and DrawInspectorHintAlpha non-zero, for onDraw
     * to show the popup; HintType picks its layout.
     */
    XY HintPt = null;
    SpotReading HintSpot = null;
    HintTypes HintType = HintTypes.HINT_SPOT;
    Path LiftZonePath = null;
    Path HighWindPath = null;
    Path WindPath = null;

    /**
     * Computed by CalcScales: the fully zoomed-out scale and offsets, and the fully zoomed-in
     * scale and offsets, that getMatrix interpolates between; a zero scale marks them invalid.
     */
    float Default_Scale = 0;
    float Default_deltaX;
    float Default_deltaY;
    float Zoomed_Scale = 0;
    float Zoomed_deltaX;
    float Zoomed_deltaY;

    /**
     * Background reference lines; the Clear methods leave this alone, so its lists are built once
     * and reused unless they are set back to null.
     */
    GraphBackGround GraphBackGroundPLs = null;

    /**
     * Selects the popup layout in onDraw; HINT_SPOT maps to the default layout.
     */
    public enum HintTypes { HINT_TEMPERATURE, HINT_ALTITUDE, HINT_SPOT, HINT_WIND };
    
    /**
     * Drops every cached trace, syncs DisplayIndex with the inspector by reading its index back
     * after setting it, picks the title, and requests a redraw that will rebuild everything.
     */
    public void Update()
    {
    	ClearSoundingCache();
    	
    	if(m_Inspector != null)
    	{
    		m_Inspector.SetDisplayIndex(DisplayIndex);
    		DisplayIndex = m_Inspector.m_DisplayIndex;
    	}
    	
    	// Loaded data takes priority over the failure flag; the loading message shows only when
    	// neither applies.
    	if (mSoundings != null) {
    		Title = MyUtils.DataSource.LongName();
    	} else if (mLoadFailed) {
            Title = String.format(Owner.getContext().getString(R.string.no_data_found), MyUtils.DataSource.ShortName());
        } else {
            Title = String.format(Owner.getContext().getString(R.string.loading_dotdotdot), MyUtils.DataSource.LongName());
        }

        Owner.invalidate();
    }

    /**
     * Multiplies the current zoom by scale, clamps it, and returns the factor that was cut off (1
     * when inside the limits). Example: Default 0.5, Zoomed 2, current 1.6, scale 1.5 gives 2.4,
     * clamped to 2 with a return of 1.2. Needs CalcScales to have set non-zero limits first.
     */
    public float ApplyScale(float scale)
    {
    	float delta = 1.0f;
    	MagnificationScale *= scale; 
    	
    	// apply limits...
    	if (MagnificationScale > Zoomed_Scale)
    	{
    		delta = MagnificationScale / Zoomed_Scale;
    		MagnificationScale = Zoomed_Scale;
    	} else if (MagnificationScale < Default_Scale)
    	{
    		delta = MagnificationScale / Default_Scale;
    		MagnificationScale = Default_Scale;    		
    	}

    	ApplyMatrix(getMatrix(MagnificationScale));
    	return delta;
    }

    /**
     * Keeps the given matrix itself as M rather than a copy, so the caller should not change it
     * afterwards.
     */
    public void ApplyMatrix(Matrix mat)
    {
    	M = mat;
    	M.invert(MInvert);
    	Owner.invalidate();
    }

    /**
     * Appends one point per 1000 ft from alt up to below 50000 ft, cooling by the constant dry
     * rate each step; starting at 0 ft gives 50 points ending at 49000 ft and about 146 degrees
     * colder.
     */
    public void MakeDALR(PolyLine PL, double temp, double alt)
    {
		//probably add clipping points to draw every 1000ft or 2 deg C, just to smooth the curve...
    	
		for(double z = alt; z < 50000; z += 1000)
		{
			CoordHelper.SetAltitudeTemperature((int)z, temp);
			PL.m_Pts.add(new XY(CoordHelper.m_X, CoordHelper.m_Y));
			temp -= 2.9870399044147233;		// dry adiabatic lapse rate, *C per 1000ft
		}
    }

    /**
     * Lifts a parcel dry until MyUtils.W at its temperature and pressure drops below mixingRatio,
     * refines that level in 100 ft steps, records CloudBase, then continues the curve with
     * MakeSALR from that level to 200 mb. Example: dry points at 3000 and 4000 ft, 5000 ft fails,
     * so it steps back to 4000 and walks 4100, 4200...; if 4700 fails, the cloud base is the last
     * plotted point, 4600 ft.
     */
    public void MakeD_SALR(PolyLine PL, double temp, double alt, double mixingRatio)
    {
    	boolean Condensing = false;
    	
		double baro = MyUtils.AltitudeToPressure((int) alt);

		// Starting above the 200 mb top leaves PL empty and CloudBase and LiftTop as they were.
		if (baro < 200)
			return;		// failure
		
    	CloudBase = null;
    	LiftTop = null;
		
		for(double z = alt; z < 50000; )
		{
			baro = MyUtils.AltitudeToPressure((int) z);
			double TestMixingRatio = MyUtils.W(temp, baro);
			
			// A level fails either by reaching saturation or by passing the 200 mb top of the
			// chart.
			if (TestMixingRatio < mixingRatio || baro < 200)
			{
				// A second failure, during the fine search, ends the dry ascent; CloudBase is set
				// only for a saturation stop, and uses the CoordHelper values of the last plotted
				// point, which was the last unsaturated level.
				if (Condensing)
				{
					// we additionally need to find the cloudbase...
					// this'll be where the DALR rate is <= mixing ratio line...
					if(TestMixingRatio < mixingRatio)
					{
		    			if (m_Inspector != null)
		    				m_Inspector.UpdateReading(m_Inspector.m_CloudBase, CoordHelper.m_Altitude, CoordHelper.m_Temperature);
		    			
		    			CloudBase = new XY(CoordHelper.m_X, CoordHelper.m_Y);
					}
					break;
				}
				
				// step back 1000ft and search again in finer 100ft steps
				Condensing = true;
				// Rewinds one coarse step, restoring its temperature, so the fine search starts
				// below the coarse failure.
				z -= 1000;
				temp += 2.9870399044147233;
				continue;
			}
    		
			CoordHelper.SetAltitudeTemperature((int)z, temp);
			PL.m_Pts.add(new XY(CoordHelper.m_X, CoordHelper.m_Y));
			// The fine step keeps the same lapse per foot: one tenth of the temperature drop for
			// one tenth of the height.
			temp -= Condensing ? 0.29870399044147233 : 2.9870399044147233;
			z += Condensing ? 100 : 1000;
		}
	
		//lift this parcel saturated adiabatically to 200mb, and plot every 20mb
		temp = MyUtils.OS(temp, baro);
		MakeSALR(PL, temp, baro);
    }
    
    /**
     * Appends MyUtils.TSA(temp, baro) points every 20 mb from baro down to exactly 200 mb.
     * Example: 1000 mb gives 41 points; 915 mb gives 915, 895 ... 215 and then a clamped final
     * 200.
     */
    public void MakeSALR(PolyLine PL, double temp, double baro)
    {
		if (baro < 200)
			return;		// failure

		while(true)
		{
			double saturatedTemp = MyUtils.TSA(temp, baro);
			CoordHelper.SetPressureTemperature(baro, saturatedTemp);
			PL.m_Pts.add(new XY(CoordHelper.m_X, CoordHelper.m_Y));
				
			// The clamp below sets baro to exactly 200, so this equality test always ends the loop
			// after the top point is drawn.
			if (baro == 200)		// in case we hit the top page
				break;
			baro -= 20;
			if (baro < 200)
				baro = 200;
		}
    }
    
    /**
     * Four 5-unit black edges around GraphRect in whatever transform the canvas has, leaving the
     * paint set to that colour and width.
     */
    public void DrawFrame(Canvas C)
    {
    	paint.setColor(Color.BLACK);
    	paint.setStrokeWidth(5);
    	
    	C.drawLine(GraphRect.left, GraphRect.top, GraphRect.right, GraphRect.top, paint);
    	C.drawLine(GraphRect.right, GraphRect.top, GraphRect.right, GraphRect.bottom, paint);
    	C.drawLine(GraphRect.right, GraphRect.bottom, GraphRect.left, GraphRect.bottom, paint);
    	C.drawLine(GraphRect.left, GraphRect.bottom, GraphRect.left, GraphRect.top, paint);
    }
    
    /**
     * Appends MyUtils.TMR(mixingRatio, baro) points every 20 mb down to exactly 200 mb; a start
     * below 200 mb adds nothing, and 1100 mb adds 46 points.
     */
    public void MakeMixingLine(PolyLine PL, double baro, double mixingRatio)
    {
    	for(;;)
    	{
    		if (baro < 200)
    			return;

    		double temp = MyUtils.TMR(mixingRatio, baro);
			CoordHelper.SetPressureTemperature(baro, temp);
			PL.m_Pts.add(new XY(CoordHelper.m_X, CoordHelper.m_Y));
				
			if (baro == 200)		// in case we hit the top page
				break;
			baro -= 20;
			if (baro < 200)
				baro = 200;
    	}
    }
    
    /**
     * Draws a 40-unit stick from x 850 at the pressure's height, pointing by compass direction: 0
     * points straight up the screen, 90 points right, e.g. (850, Y) to (890, Y). Levels above the
     * graph top (negative Y) are skipped; speeds over the redline are red and thicker.
     */
    public void DrawWindBarb(Canvas C, double baro, int dir, int spd)
    {
		CoordHelper.SetPressure(baro);
		float Y = CoordHelper.m_Y;
		
		if (Y < 0)
			return;

		if (spd > MyUtils.RedlineSpeed()) {
	        paint.setStrokeWidth(3);
	        paint.setColor(Color.RED);
		} else {
	        paint.setStrokeWidth(1);
	        paint.setColor(Color.BLACK);
		}
		
		double x1, x2, y1, y2;
		final int centre = 850;
		final int radius = 40;
		x1 = centre;
		y1 = Y;
		x2 = centre + (int) (Math.sin(Math.toRadians(dir)) * radius);
		y2 = Y + (int) (-Math.cos(Math.toRadians(dir)) * radius);
		C.drawLine((float)x1, (float)y1, (float)x2, (float)y2, paint);
    }

    /**
     * Pixels per speed unit so the redline speed spans 100 graph units; a redline of 25 gives 4.
     */
    public float WindScale()
    {
    	float windX = 100;
    	return  windX / (float) MyUtils.RedlineSpeed();
    }
    
    /**
     * Builds two outlines in the wind strip from the axis at x 900: WindPath traces speed capped
     * at the redline column, HighWindPath the part between the redline and twice the redline.
     * Where consecutive readings straddle a threshold an extra vertex is interpolated at the
     * crossing height. Needs valid soundings; runs once until ClearSoundingCache nulls
     * HighWindPath.
     */
    public void MakeWindPaths()
    {
    	if (HighWindPath != null)
    		return;		// already done...
    	
		float PixelsPerKt = WindScale();
		// MaxWidth is the redline in speed units for comparisons with WindSpd, while MaxWidth2 is
		// the redline column's width in pixels (100 with WindScale as written).
		int MaxWidth = (int) Math.round(MyUtils.RedlineSpeed());
        int MaxWidth2 = (int) Math.round(MyUtils.RedlineSpeed() * PixelsPerKt);
		int rx = 900;
		float PrevY = 0;
		HighWindPath = new Path();
		WindPath = new Path();
		boolean FirstWind = true;
		int PrevWind = 0;
		boolean PrevOver = false;
		boolean PrevOver2 = false;
		for(Reading R : mSoundings.m_Data.get(DisplayIndex).m_Readings)
		{
			if (!R.isValidWind())
				continue;

			CoordHelper.SetPressure(R.Pressure);
			float y = CoordHelper.m_Y;
			// Readings far above the graph end the loop, treating every later reading as higher
			// still; those far below are just skipped.
			if (y < -1000)
				break;
	
			if (y > 2000)
				continue;
	
			// The first usable reading starts WindPath on the axis and HighWindPath on the redline
			// column at its height, and seeds the previous-reading state so no crossing is
			// detected for it.
			if (FirstWind)
			{
		    	HighWindPath.moveTo(rx + MaxWidth2, CoordHelper.m_Y );
		    	WindPath.moveTo(rx, CoordHelper.m_Y );
				PrevY = CoordHelper.m_Y;
				PrevWind = R.WindSpd;
				PrevOver = PrevWind > MaxWidth;
				PrevOver2 = PrevWind > MaxWidth * 2;
				FirstWind = false;
			}
			boolean Over = R.WindSpd > MaxWidth;
			boolean Over2 = R.WindSpd > MaxWidth * 2;
			
			// Linear interpolation of the crossing height. Example: previous 20 kt at y 400,
			// current 30 kt at y 300, redline 25: t1 5, t2 10, so the crossing sits at y 350. t2
			// cannot be zero here because the two speeds fall on different sides of the threshold.
			if (Over != PrevOver)
			{	// determine the Y value for the redline line...
				double t1 = MaxWidth - PrevWind;
				double t2 = R.WindSpd - PrevWind;
				float CrossY = (float) ((y - PrevY) * (t1 / t2)) + PrevY;
				if (CrossY != PrevY && CrossY != y)		// no line if we move too fast
				{
			    	HighWindPath.lineTo(rx + MaxWidth2, CrossY);
			    	WindPath.lineTo(rx + MaxWidth2, CrossY);
				}
			}
			if (Over2 != PrevOver2)
			{	// determine the Y value for the 2x redline line...
				double t1 = MaxWidth * 2 - PrevWind;
				double t2 = R.WindSpd - PrevWind;
				final float CrossY = (float) ((y - PrevY) * (t1 / t2)) + PrevY;
				if (CrossY != PrevY && CrossY != y)		// no line if we move too fast
				{
			    	HighWindPath.lineTo(rx + MaxWidth2 * 2, CrossY);
				}
			}
			// Over twice the redline pins HighWindPath to the 2x column; between redline and 2x it
			// follows the speed; at or below redline it stays on the redline column while WindPath
			// follows the speed.
			if (Over)
			{
				if (Over2)
					HighWindPath.lineTo(rx + MaxWidth2 * 2, y);
				else HighWindPath.lineTo(rx + R.WindSpd * PixelsPerKt, y);
		    	WindPath.lineTo(rx + MaxWidth2, y);
			} else
			{
		    	HighWindPath.lineTo(rx + MaxWidth2, y);
		    	WindPath.lineTo(rx + R.WindSpd * PixelsPerKt, y);
			}
			PrevWind = R.WindSpd;
			PrevY = y;
			PrevOver = Over;
			PrevOver2 = Over2;
		}
	    // Returns both outlines to their baseline columns at the last height so each encloses a
	    // fillable area.
	    HighWindPath.lineTo(rx + MaxWidth2, PrevY);
    	WindPath.lineTo(rx, PrevY );
    }
    
    /**
     * One point per reading with a valid temperature and dew point, in the order the day's
     * readings are stored.
     */
    public void MakeDewPtPL()
    {
    	if (DewPtPL != null)
    		return;
    	
    	DewPtPL = new PolyLine();
    	
    	for(Reading R : mSoundings.m_Data.get(DisplayIndex).m_Readings)
    	{
    		if (!R.isValidTempDewPt())
    			continue;
    		
			CoordHelper.SetPressureTemperature(R.Pressure, R.DewPt);
    		DewPtPL.m_Pts.add(new XY(CoordHelper.m_X, CoordHelper.m_Y));
		}
    }

    /**
     * Same walk as MakeDewPtPL, plotting air temperature instead of dew point.
     */
    public void MakeTempPL()
    {
    	if (TempPL != null)
    		return;
    	
    	TempPL = new PolyLine();
    	
    	for(Reading R : mSoundings.m_Data.get(DisplayIndex).m_Readings)
    	{
    		if (!R.isValidTempDewPt())
    			continue;
    		
			CoordHelper.SetPressureTemperature(R.Pressure, R.Temp);
    		TempPL.m_Pts.add(new XY(CoordHelper.m_X, CoordHelper.m_Y));
		}
    }
    
    /**
     * Segment intersection in parametric form: ua and ub are the fractions along each segment, and
     * a crossing exists only when both lie in 0..1. Parallel or collinear segments (zero
     * denominator) give null. Example: (0,0)-(2,2) against (0,2)-(2,0) gives denom -8, ua = ub =
     * 0.5, so (1,1).
     */
    static XY lineIntersect(XY p1, XY p2, XY p3, XY p4)
    {
        double denom = (p4.m_Y-p3.m_Y)*(p2.m_X-p1.m_X) - (p4.m_X-p3.m_X)*(p2.m_Y-p1.m_Y);
        if (denom == 0)		// parallel lines
        	return null;

            double ua = ((p4.m_X-p3.m_X) * (p1.m_Y-p3.m_Y) - (p4.m_Y-p3.m_Y) * (p1.m_X-p3.m_X)) / denom;

            double ub = ((p2.m_X-p1.m_X) * (p1.m_Y-p3.m_Y) - (p2.m_Y-p1.m_Y) * (p1.m_X-p3.m_X)) / denom;

            if (ua < 0 || ua > 1 || ub < 0 || ub > 1)		// does not intersect
            	return null;
    	
        	double x = p1.m_X + ua * (p2.m_X-p1.m_X);

            double y = p1.m_Y + ua * (p2.m_Y-p1.m_Y);

            return new XY((float) x, (float) y);
    }
    
    /**
     * Outlines the area between the temperature trace and the lifted-parcel curve, from the
     * inspector spot up to where they cross, and records that crossing as LiftTop. Leaves
     * LiftZonePath null when either trace is missing, the lift curve has fewer than two points,
     * there is no inspector, or the spot's m_ObservedTemp is not below its m_Temperature.
     */
    public void MakeLiftZonePath()
    {
    	LiftZonePath = null;		// clear when requested for redraw
    	
		// draw one that spans both lines.
		if (LiftRatePL == null || TempPL == null || LiftRatePL.m_Pts.size() < 2)
			return;
		
		if (m_Inspector == null || m_Inspector.m_Spot.m_ObservedTemp >= m_Inspector.m_Spot.m_Temperature)
			return;

		int t;
		int l;
		XY intersection = null;

		// walk both in parallel...
		for(t = 1, l = 1; t < TempPL.m_Pts.size() && l < LiftRatePL.m_Pts.size(); )
		{
			XY T1 = TempPL.m_Pts.get(t - 1);
			XY T2 = TempPL.m_Pts.get(t);
			if (T1.m_Y < T2.m_Y)
			{
				XY temp = T2;
				T2 = TempPL.m_Pts.get(t - 1);
				T1 = temp;
			}
			XY L1 = LiftRatePL.m_Pts.get(l - 1);
			XY L2 = LiftRatePL.m_Pts.get(l);
			if (T2.m_Y > L1.m_Y)
			{
				t++;	// temperature line 100% to left of start of lift rate line...
				continue;
			}
			if (T1.m_Y < L2.m_Y)
			{
				l++;	// lift line 100% to left of start of temperature line...
				continue;
			}
			intersection = lineIntersect(T1, T2, L1, L2);
			if (intersection != null)
				break;			// temp line hits lift rate line...
			// With overlapping ranges but no crossing, the trace whose segment tops out lower
			// advances, so neither pair is tested twice.
			if (T2.m_Y < L2.m_Y)
				l++;
			else t++;			// advance past parallel points...
		}

		XY FoundIntersection = intersection;
		XY PostponedIntersection = null;
		
		// With no crossing the zone runs to the lift curve's top point; a reading from
		// m_Inspector.UpdateReading at that point's altitude gives an extra vertex at its observed
		// temperature, so the outline steps across to the lift top.
		if (intersection == null)
		{	// temp line does not intersect, so use top point...
			XY Pt = LiftRatePL.m_Pts.get(LiftRatePL.m_Pts.size() - 1);
			CoordHelper.SetXY(Pt.m_X, Pt.m_Y);
			SpotReading DALRreading = new SpotReading();
			m_Inspector.UpdateReading(DALRreading, CoordHelper.m_Altitude, CoordHelper.m_Temperature);
			CoordHelper.SetAltitudeTemperature(DALRreading.m_Altitude, DALRreading.m_ObservedTemp);
			PostponedIntersection = new XY(CoordHelper.m_X, CoordHelper.m_Y);
			intersection = Pt;
		}
		
		LiftZonePath = new Path();
		// The outline starts at the spot's altitude and observed temperature.
		CoordHelper.SetAltitudeTemperature(m_Inspector.m_Spot.m_Altitude, m_Inspector.m_Spot.m_ObservedTemp);

		XY SpotT = new XY(CoordHelper.m_X, CoordHelper.m_Y);
		LiftZonePath.moveTo( SpotT.m_X, SpotT.m_Y);			//start point

		// Adds temperature-trace points strictly between the start height and the intersection
		// height, so points below the spot or above the crossing are left out.
		for(int i = 0; i < TempPL.m_Pts.size(); i++)		//follow temperature line down to intersection
		{
			XY Pt = TempPL.m_Pts.get(i);
			if (Pt.m_Y >= SpotT.m_Y)
				continue;

			if (Pt.m_Y <= intersection.m_Y)
				break;
			LiftZonePath.lineTo(Pt.m_X, Pt.m_Y);
		}

		if (PostponedIntersection != null)
			LiftZonePath.lineTo(PostponedIntersection.m_X, PostponedIntersection.m_Y);
		LiftZonePath.lineTo(intersection.m_X, intersection.m_Y);
		
		// Walks the lift curve back down from its top, skipping points at or above the
		// intersection, which closes the outline back near the spot where that curve starts.
		for(int i = LiftRatePL.m_Pts.size() - 1; i >= 0; i--)		//follow lift rate line back along to start
		{
			XY Pt = LiftRatePL.m_Pts.get(i);
			if (Pt.m_Y <= intersection.m_Y)
				continue;
			
			LiftZonePath.lineTo(Pt.m_X, Pt.m_Y);
		}

	    //update the lifttop point...
		if (FoundIntersection != null)
		{
			CoordHelper.SetXY(FoundIntersection.m_X, FoundIntersection.m_Y);
			m_Inspector.UpdateReading(m_Inspector.m_LiftTop, CoordHelper.m_Altitude, CoordHelper.m_Temperature);
			LiftTop = FoundIntersection;
		}
    }
    
    /**
     * Sets the chart's temperature origin from the first valid reading of each day: the average of
     * (temperature + dew point) / 2 and of pressure. Example: two days with 20/10 at 1000 mb and
     * 24/12 at 980 mb give 16.5 degrees at 990 mb.
     */
    public void SetTempOrigin()
    {
    	if (mSoundings == null || !mSoundings.isValid())
    		return;

    	double avgTemp = 0;		// *C where RH = 50%
    	double avgBaro = 0;
    	for(ReadingSet LOfL : mSoundings.m_Data)
    	{
    		for(Reading L : LOfL.m_Readings)
    		{
        		if (!L.isValidTempDewPt())
        			continue;

    			double AvgTD = (L.Temp + L.DewPt) / 2.0;		// use for 50% RH assumption...

    			// assume temps are 50% RH, and use only the first valid reading of each set
    			avgTemp += AvgTD;
    			avgBaro += L.Pressure;
    			break;
    		}
    	}
		
    	CoordHelper.SetTempOrigin(avgTemp / mSoundings.m_Data.size(), avgBaro / mSoundings.m_Data.size());
    }
    
    /**
     * Builds whatever is missing in dependency order: background lines, then the inspector's lift
     * and mixing curves, then the day's traces; the lift zone comes last because it needs both
     * LiftRatePL and TempPL. Called on every frame, so each part is skipped once built.
     */
    public void PrepareData()
    {
    	if (GraphBackGroundPLs == null)
    		GraphBackGroundPLs = new GraphBackGround();
    	
    	if (GraphBackGroundPLs.m_DALR == null)
    	{
    		GraphBackGroundPLs.m_DALR = new ArrayList<PolyLine>();
    		// DALR lines start at the 1000 mb altitude for temperatures from -30 to 100 C in 10 C
    		// steps (14 lines), or from -30 F in 5.5556 C steps, which is 10 F each.
    		double alt = MyUtils.PressureToAltitude(1000);
    		final double minTemp = MyUtils.DisplayAsF ? MyUtils.FtoC(-30) : -30;
    		final double maxTemp = 100;
    		final double increment = MyUtils.DisplayAsF ? 5.5556 : 10;
			for(double temp = minTemp; temp <= maxTemp; temp += increment)
			{
	    		PolyLine PL = new PolyLine();
	    		MakeDALR(PL, temp, alt);
	    		GraphBackGroundPLs.m_DALR.add(PL);
			}
    	}
    	
    	if (GraphBackGroundPLs.m_SALR == null)
    	{
    		GraphBackGroundPLs.m_SALR = new ArrayList<PolyLine>();
    		double baro = 1000;
			final double minTemp = MyUtils.DisplayAsF ? MyUtils.FtoC(-30) : -30;
			final double maxTemp = 100;
			final double increment = MyUtils.DisplayAsF ? 5.5556 : 10;
    		for(double temp = minTemp; temp <= maxTemp; temp += increment)
    		{
    			double prediction = MyUtils.OS(temp, baro);
	    		PolyLine PL = new PolyLine();
	    		MakeSALR(PL, prediction, baro);
	    		GraphBackGroundPLs.m_SALR.add(PL);
			}
    	}

    	if (GraphBackGroundPLs.m_Mixing == null)
    	{
    		GraphBackGroundPLs.m_Mixing = new ArrayList<PolyLine>();
    		// Mixing lines from 1100 mb, one per listed ratio, 11 in all.
    		double baro = 1100;
    		double[] MixingRatios = {.1, .4, 1.0, 2.0, 4.0, 7.0, 10.0, 16.0, 24.0, 32.0, 40.0};
    		for(double w : MixingRatios)
    		{
	    		PolyLine PL = new PolyLine();
	    		MakeMixingLine(PL, baro, w);
	    		GraphBackGroundPLs.m_Mixing.add(PL);
			}
    	}
    	
    	if(m_Inspector != null)
    	{
	    	if (LiftRatePL == null)
	       	{
	    		LiftRatePL = new PolyLine();
	    		// The spot's mixing ratio comes from its dew point at the pressure of its
	    		// altitude, and sets where the lifted parcel saturates.
	    		double baro = MyUtils.AltitudeToPressure(m_Inspector.m_Spot.m_Altitude);
	    		double TM = MyUtils.W(m_Inspector.m_Spot.m_DewPt, baro);
	    		MakeD_SALR(LiftRatePL, m_Inspector.m_Spot.m_Temperature, m_Inspector.m_Spot.m_Altitude, TM);
	       	}

	    	if (MixingPL == null)
	       	{
	    		MixingPL = new PolyLine();
	    		MakeMixingLine(MixingPL, m_Inspector.m_Spot.m_Pressure, MyUtils.W(m_Inspector.m_Spot.m_DewPt, m_Inspector.m_Spot.m_Pressure));

	    		// The text update is posted to the view's queue so it runs after this draw instead
	    		// of inside onDraw; GraphFragment.This may be null.
	    		Owner.post(new Runnable(){
					@Override
					public void run() {
						if (GraphFragment.This != null)
							GraphFragment.This.UpdateText();
					}
				});
	        }
    	}
    	
    	if (mSoundings != null && mSoundings.isValid())
    	{
            MakeDewPtPL();
            MakeTempPL();
            MakeWindPaths();

            // MakeLiftZonePath can leave the path null, in which case it is retried on each frame.
            if (LiftZonePath == null)
	    		MakeLiftZonePath();
    	}
    }
    
    /**
     * Also clears the inspector caches, because the lift zone depends on TempPL; the background
     * lines are kept.
     */
    public void ClearSoundingCache()
    {
    	DewPtPL = null;
    	TempPL = null;
    	HighWindPath = null;
    	WindPath = null;

    	ClearInspectorCache();
    }

    /**
     * LiftTop is not cleared here; MakeD_SALR resets it when the lift curve is rebuilt.
     */
    public void ClearInspectorCache()
    {
    	MixingPL = null;
    	LiftRatePL = null;
    	LiftZonePath = null;
		CloudBase = null;
    }

    /**
     * Paints in layers: fill, clipped plot (lift zone, skewed isotherms, altitude lines, optional
     * background, labels, traces), frame, wind strip, titles, cloud and spot lines, and finally
     * the view-pixel spot marker and hint popup. The canvas save/restore pairs are nested and must
     * stay balanced.
     */
    public void onDraw(Canvas C) 
    {
    	double[] Temps = MyUtils.DisplayAsF ? FValues : CValues;

        C.drawColor(Color.WHITE);

        // Without the bitmaps only the white fill is drawn.
        if(BackgroundBmp == null)
			return;

        C.save();
        C.concat(M);	// apply zoom matrix
        
        // Fill graph area
    	paint.setColor( Color.rgb( 252, 247, 153));
    	paint.setAlpha(50);
    	paint.setStyle(Paint.Style.FILL);
        C.drawRect(GraphRect, paint);
    	// Later setColor calls also set alpha from the colour, but this restores full opacity for
    	// any step that does not.
    	paint.setAlpha(255);
        
        // Draw inside skewnt coordinates... 
        
        PrepareData();	//make all the data points...
        
        C.save();
        C.clipRect(GraphRect, Region.Op.INTERSECT);

        if (LiftZonePath != null)
        {
        	paint.setColor(Color.rgb(224, 224, 224));
            C.drawPath(LiftZonePath, paint);
        }
        
    	paint.setColor(Color.rgb(255, 192, 192));
    	boolean PointyLine = true;
		// Starting well left of the graph lets the 45-degree isotherms that begin off the
		// bottom-left still cross the plot.
		double startTemp = MyUtils.DisplayAsF ? MyUtils.FtoC(-180) : -120;

    	for(double t = startTemp; t <= 40; t += (MyUtils.DisplayAsF ? 5.5556 : 10))
    	{
    		CoordHelper.SetTemperature(t);
    		paint.setStrokeWidth(PointyLine ? 3 : 1);
    		// Each isotherm rises at 45 degrees from its X on the bottom edge to the right edge; X
    		// 300 ends at (800, 300). Thick and thin lines alternate.
    		C.drawLine(CoordHelper.m_X, GraphRect.bottom, GraphRect.right, GraphRect.bottom - (GraphRect.right - CoordHelper.m_X), paint);
    		PointyLine = !PointyLine;
		}

    	paint.setColor(Color.rgb( 192, 192, 255));
		// Negative entries mark the thick lines (every 10000 ft, or every 2000 m); their absolute
		// value gives the height.
		final int feet[] = {
				2000,	4000,	6000,	8000, 	-10000,
				12000,	14000,	16000,	18000,	-20000,
				22000,	24000,	26000,	28000,	-30000,
				32000,	34000,	36000,	38000,	-40000,
                42000,  44000 };

		final int meters[] = {
                500, 1000, 1500, -2000, 2500, 3000, 3500, -4000, 4500, 5000, 5500, -6000, 6500, 7000, 7500, -8000,
                8500, 9000, 9500, -10000, 10500, 11000, 11500, -12000, 12500, 13000, 13500, -14000 };

		for(int searchAltitude : MyUtils.DisplayAltitudeAsFt ? feet : meters)
    	{
			double drawAltitude = Math.abs(searchAltitude);
			// Metric heights are converted to feet before SetAltitude, which takes feet here as in
			// the label loop below.
			drawAltitude = MyUtils.DisplayAltitudeAsFt ? drawAltitude : MyUtils.MtoFt(drawAltitude);
    		paint.setStrokeWidth(searchAltitude <= 0 ? 3 : 1);
			CoordHelper.SetAltitude((int)drawAltitude);
    		C.drawLine(GraphRect.left, CoordHelper.m_Y, GraphRect.right, CoordHelper.m_Y, paint);
		}

        if (!DrawSimpleLinework && GraphBackGroundPLs.m_DALR != null)
        {
	    	paint.setColor(Color.rgb( 192, 255, 192));
	        PointyLine = false;
	        for(PolyLine PL : GraphBackGroundPLs.m_DALR)
	        {
	    		paint.setStrokeWidth(PointyLine ? 3 : 1);
	    		PointyLine = !PointyLine;
	            PL.Draw(C, paint);
	        }
        }
        
        if (!DrawSimpleLinework && GraphBackGroundPLs.m_SALR != null)
        {
	    	paint.setColor(Color.BLACK);
	        PointyLine = false;
	        for(PolyLine PL : GraphBackGroundPLs.m_SALR)
	        {
	    		paint.setStrokeWidth(PointyLine ? 3 : 1);
	    		PointyLine = !PointyLine;
	            PL.Draw(C, paint);
			}
        }

        if (!DrawSimpleLinework && GraphBackGroundPLs.m_Mixing != null)
        {
    		paint.setStrokeWidth(3);
    		paint.setColor(Color.rgb(208, 208, 208));
	        for(PolyLine PL : GraphBackGroundPLs.m_Mixing)
	            PL.Draw(C, paint);
        }
        
        // Y-Axis text at left/right sides
    	paint.setColor(Color.BLUE);
    	paint.setColor(Color.BLACK);
    	paint.setTypeface(Typeface.DEFAULT);
    	paint.setTextSize(20);
    	paint.setTextAlign(Paint.Align.LEFT);
    	// Altitude labels every 10000 ft or every 2000 m, up to 45000 ft, just above each line at
    	// x 745.
    	double startAltitude = MyUtils.DisplayAltitudeAsFt ? 10000 : MyUtils.MtoFt(2000);
    	double incrementAltitude = MyUtils.DisplayAltitudeAsFt ? 10000 : MyUtils.MtoFt(2000);
    	for(double a = startAltitude; a <= 45000; a += incrementAltitude)
    	{
    		CoordHelper.SetAltitude((int) a);
    		C.drawText(MyUtils.FormatAltitude((int) a), 745, CoordHelper.m_Y - 5, paint);
    	}
    	
        // X-Axis text at top/bottom sides
    	paint.setColor(Color.RED);
    	paint.setColor(Color.BLACK);
    	paint.setTypeface(Typeface.DEFAULT);
    	paint.setTextSize(20);
    	paint.setTextAlign(Paint.Align.LEFT);
		PointyLine = true;
    	for(double t : Temps)
    	{
    			t = MyUtils.DisplayAsF ? MyUtils.FtoC(t) : t;
    		if (PointyLine) {
    			CoordHelper.SetTemperature(t);
    			C.drawText(MyUtils.FormatTemperature(t), CoordHelper.m_X + 20, GraphRect.bottom - 5, paint);	// *C
    		}
    		PointyLine = !PointyLine;
    	}
    	
        // Inspector curves go over the background but under the temperature and dew point traces.
        if (m_Inspector != null)
        {
        	if (LiftRatePL != null)
        	{
        		paint.setColor(Color.rgb(128,255,128));
        		paint.setStrokeWidth(5);
        		LiftRatePL.Draw(C, paint);
        	}
        	
        	if (MixingPL != null)
        	{
        		paint.setColor(Color.rgb(192, 192, 192));
        		MixingPL.Draw(C, paint);
        	}
        }

        if (TempPL != null)
        {
    		paint.setStrokeJoin(Paint.Join.ROUND);
    		paint.setStrokeCap(Paint.Cap.ROUND);
        	paint.setColor(Color.RED);
        	paint.setStrokeWidth(5);
        	TempPL.Draw(C, paint);
        }
            
        if (DewPtPL != null)
        {
        	paint.setColor(Color.BLUE);		//dewpoint
        	paint.setStrokeWidth(5);
        	DewPtPL.Draw(C, paint);
        }

        C.restore();

        // Drawn after the plot clip is restored so the thick border is not cut in half at the
        // edges.
        DrawFrame(C);						// the frame around the graph

        //draw windsock in top-right of the temperature scale...
        C.drawBitmap(WindSockBmp, 778, -80, paint);

        // Draw wind graph

        Rect WindRect = new Rect(800, 0, 1400, 800);
        C.save();
        C.clipRect(WindRect, Region.Op.INTERSECT);

        paint.setColor( Color.LTGRAY);
        paint.setStrokeWidth(5);

        // Barb axis at x 850, matching the centre DrawWindBarb uses.
        C.drawLine(850, GraphRect.top, 850, GraphRect.bottom, paint);
        
        if(mSoundings != null && mSoundings.isValid())
        {
            for(Reading R : mSoundings.m_Data.get(DisplayIndex).m_Readings)
            {
            	if (!R.isValidWind())
            		continue;
           
            	DrawWindBarb(C, R.Pressure, R.WindDir, R.WindSpd);
            }

            // WindPath is filled grey first and HighWindPath red over it; the fill style stays set
            // on the paint afterwards.
            if (WindPath != null)
            {
        		paint.setColor(Color.rgb(224, 224, 224));
        		paint.setStyle(Paint.Style.FILL);
                C.drawPath(WindPath, paint);
                
                paint.setColor(Color.RED);
	    		C.drawPath(HighWindPath, paint);		//cut off the bit which might be too long
            }
        }
        
        double m1 = MyUtils.RedlineSpeed();
        double m2 = WindScale();
        // Here the widths are in pixels (redline times pixels per unit), unlike MakeWindPaths'
        // MaxWidth; a redline of 25 gives 100 and 200.
        int MaxWidth = (int) Math.round( m1 * m2);
        int MaxWidth2 = (int) Math.round( m1 * m2 * 2);
        
		paint.setColor(Color.BLACK);		//main gridline...
    	paint.setStrokeWidth(5);
        C.drawLine(900, 0, 900, GraphRect.bottom, paint);
        
    	paint.setStrokeWidth(1);			//redline...
		C.drawLine(900 + MaxWidth, GraphRect.top, 900 + MaxWidth, GraphRect.bottom, paint);

    	paint.setStrokeWidth(5);			//2xredline...
		C.drawLine(900 + MaxWidth2, GraphRect.top, 900 + MaxWidth2, GraphRect.bottom, paint);

		// wind X axis
    	paint.setColor(Color.BLACK);
    	paint.setTypeface(Typeface.DEFAULT);
    	paint.setTextSize(20);
    	paint.setTextAlign(Paint.Align.LEFT);
        C.drawText(MyUtils.FormatSpeed(0), 905, GraphRect.bottom - 5, paint);
        C.drawText(MyUtils.FormatSpeed(MyUtils.RedlineSpeed()), 905 + MaxWidth, GraphRect.bottom - 5, paint);
        C.drawText(MyUtils.FormatSpeed(MyUtils.RedlineSpeed() * 2), 905 + MaxWidth2, GraphRect.bottom - 5, paint);

        C.restore();

        // title label

        paint.setTypeface(Typeface.DEFAULT_BOLD);
    	paint.setTextAlign(Paint.Align.LEFT);
    	paint.setTextSize(40);
        // Drawn at negative Y, above the plot; the default matrix leaves room for it because
        // Default_deltaY adds 100 graph units.
        C.drawText(Title, 0, -10, paint);
        
        paint.setTypeface(Typeface.DEFAULT_BOLD);
    	paint.setTextAlign(Paint.Align.LEFT);
    	paint.setTextSize(40);
        C.drawText(Owner.getContext().getString(R.string.Speed), 900, -10, paint);

        
        //save and clip to the whole window...
                                                                                  
        C.save();
        // Clip to the plot and wind strip so the cyan lines stop at their edges.
        C.clipRect(new Rect(0, 0, 1400, 800), Region.Op.INTERSECT);

		if (m_Inspector != null)
        {
        	// draw ceiling cloud line...
        	SpotReading Ceiling = m_Inspector.Ceiling();
        	
        	if (Ceiling != null)
        	{
    			CoordHelper.SetAltitudeTemperature(Ceiling.m_Altitude, Ceiling.m_Temperature);
    			// The ceiling line is drawn only when it falls below the top of the graph.
    			if (CoordHelper.m_Y > 0)
    			{
    				paint.setColor(Color.CYAN);
    				paint.setStrokeWidth(3);
    				C.drawLine(0, CoordHelper.m_Y, 1100, CoordHelper.m_Y, paint);
    			}
        	}
        	
        	if (CloudBase != null)						// the cloud base indicator...
        	{
            	paint.setColor(Color.BLACK);
            	paint.setStrokeWidth(5);
        		C.drawLine( CloudBase.m_X - 20, CloudBase.m_Y, CloudBase.m_X + 20, CloudBase.m_Y, paint);
            	C.drawLine( GraphRect.right - 40, CloudBase.m_Y, GraphRect.right, CloudBase.m_Y, paint);
        	}

        	if (LiftTop != null)						// the lift top indicator...
        	{
            	paint.setColor(Color.BLACK);
            	paint.setStrokeWidth(5);
        		C.drawLine( LiftTop.m_X - 10, LiftTop.m_Y, LiftTop.m_X + 10, LiftTop.m_Y, paint);
            	C.drawLine( GraphRect.right - 20, LiftTop.m_Y, GraphRect.right, LiftTop.m_Y, paint);
        	}
        	

        	// CoordHelper is left at the spot's position; the marker code below reads it after the
        	// restores, so nothing in between may call CoordHelper.
        	CoordHelper.SetAltitudeTemperature(m_Inspector.m_Spot.m_Altitude, m_Inspector.m_Spot.m_Temperature);

        	paint.setColor(Color.CYAN);
        	paint.setStrokeWidth(5);
        	C.drawLine( 0, CoordHelper.m_Y, 1100, CoordHelper.m_Y, paint);
        }
        
        C.restore();
        C.restore();

        // The canvas matrix is restored here, so graph points are mapped through M into view
        // pixels before drawing bitmaps.
        if (m_Inspector != null)
        {
        	// draw inspected point, and haircross...
        	InspectorAt = new float[] { CoordHelper.m_X, CoordHelper.m_Y };
        	M.mapPoints(InspectorAt);

        	// After mapping, corner holds the right-bottom and then left-top corners in pixels;
        	// the marker appears only strictly inside them, with its hairline bitmaps placed on
        	// the right and bottom edges.
        	float[] corner = new float[] { GraphRect.right, GraphRect.bottom, GraphRect.left, GraphRect.top };
        	M.mapPoints(corner);
			int x = (int) InspectorAt[0];
			int y = (int) InspectorAt[1];
        	if (x > corner[2] && x < corner[0])
        		if (y > corner[3] && y < corner[1])
        		{
		        	// note: other bitmaps are uncentered??
        			int sbW = SpotBmp.getWidth() / 2;
        			int sbH = SpotBmp.getHeight() / 2;
            		C.drawBitmap(SpotBmp, x - sbW, y - sbH, paint);

					// hairlines
					C.drawBitmap(vBarBmp, (int) corner[0] - vBarBmp.getWidth() / 2, y - vBarBmp.getHeight() / 2, paint);
					C.drawBitmap(hBarBmp, x - hBarBmp.getWidth() / 2, (int) corner[1] - hBarBmp.getHeight() / 2, paint);
        		}
        } else InspectorAt = null;		// no inspector, no bmp...
        
        // The popup is anchored to HintPt mapped into view pixels.
        if (DrawInspectorHintAlpha != 0 && HintPt != null && HintSpot != null)
        {
        	float[] pt = new float[] {HintPt.m_X, HintPt.m_Y};
        	M.mapPoints(pt);
        	int x = (int)pt[0];
    		int y = (int)pt[1];
    		
    		// draw a little graphic...
			// offset so the point ends up sitting half way up our inflated area
    		x += 50;
    		y -= 100;

    		// draw the HintSpot statistics in a nice box, next to the bubble...
    		int alpha = DrawInspectorHintAlpha;
    		// Only the drawing alpha is clamped; the field keeps its value for the fade logic
    		// below.
    		if (alpha > 255)
    			alpha = 255;

    		int layout = R.layout.info_tip_spot;
    		if (HintType == HintTypes.HINT_ALTITUDE)
    			layout = R.layout.info_tip_altitude;
    		else if (HintType == HintTypes.HINT_WIND)
    			layout = R.layout.info_tip_wind;
    		else if (HintType == HintTypes.HINT_TEMPERATURE)
    			layout = R.layout.info_tip_temperature;

			LayoutInflater inf = (LayoutInflater) Owner.getContext().getSystemService
					(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated fresh each frame with no parent, so it is never in the view tree and has to
			// be measured, laid out and drawn by hand.
			View popupSpotView = inf.inflate(layout, null);
            SetViewValues(popupSpotView, alpha);

        	// after inflating all the properties, will measure it, and then draw it only on canvas,
            // controller won't be part of view tree so can't use the touch dispatch??
            
            popupSpotView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED); 
            
            int SpotWidth = popupSpotView.getMeasuredWidth();
            int SpotHeight = popupSpotView.getMeasuredHeight();
            
            // update the viewgroup itself with all the new sizes...
            popupSpotView.layout(0, 0, SpotWidth, SpotHeight);
    		// The box sits above the anchor; if that goes off the top it moves to y 5, and it is
    		// shifted left when it would run past the view's right edge.
    		y -= SpotHeight;
    		if (y < 0)
    			y = 5;
    		if (x + SpotWidth > Owner.getWidth())
    			x = Owner.getWidth() - SpotWidth - 5;

    		// translate the canvas for the view draw() position
        	C.translate(x, y);

        	// A leader line from the hint point to the box centre, drawn only while the popup is
        	// nearly opaque; coordinates are relative to the translated origin.
        	if (alpha > 200)
        	{
	    		paint.setColor(Color.BLACK);
	        	paint.setAlpha(alpha);
	    		paint.setStrokeWidth(2);
	    		C.drawLine((int) pt[0] - x, (int) pt[1] - y, SpotWidth / 2, SpotHeight / 2, paint);
        	}
        	
    		// draw the view
        	popupSpotView.draw(C);
        	
    		// translate the canvas back again for next time
    		C.translate(-x, -y);

    		// fade the display out gradually...
    		if (DrawInspectorHintAlpha != 255)
    		{
	    		DrawInspectorHintAlpha -= 20;
	    		if (DrawInspectorHintAlpha < 0)
	    		{
	    			DrawInspectorHintAlpha = 0;
	    			HintPt = null;
	    		} else Owner.postInvalidateDelayed(100);
    		}
        }
    }

	/**
	 * Derives both zoom limits from the owner's size: the default view fits a 1150 by 900 unit
	 * area (plot, wind strip and room for titles) inside a border, and the zoomed view fits just
	 * the 800-unit plot. Example 1200 by 800 pixels: border 40, Default min(0.974, 0.8) = 0.8 with
	 * offsets 40 and 120; Zoomed min(1.45, 0.95) = 0.95.
	 */
	public void CalcScales()
	{
		Default_Scale = 0;			// invalid
		Zoomed_Scale = 0;

		if (Owner == null)
			return;

		int totalWidth = Owner.getWidth();
		int totalHeight = Owner.getHeight();

		// calculate the border that we'll layout inside...
		float border = (totalHeight / 20);
		// The border is one twentieth of the smaller dimension, computed with integer division.
		if (totalWidth < totalHeight)
			border = totalWidth / 20;

		// create transform to zoom all the way out to see whole graph..
		// scale by whichever will make our space fit
		float xscale = (totalWidth - border*2) / (1100 + 50);
		float yscale = (totalHeight - border*2) / (800 + 100);

		Default_Scale = xscale < yscale ? xscale : yscale;
		Default_deltaX = border;
		Default_deltaY = border + 100 * Default_Scale;

		xscale = (totalWidth - border) / 800;				// in zoomed view, the right-hand window is hidden
		yscale = (totalHeight - border) / 800;
		Zoomed_Scale = xscale < yscale ? xscale : yscale;
		Zoomed_deltaX = 0;
		Zoomed_deltaY = 0;
	}

	/**
	 * Scales first, then translates by offsets interpolated linearly between the default and
	 * zoomed ones according to where scaleFactor sits between the two limits. Example with the
	 * scales above: 0.875 is halfway, giving offsets 20 and 60. The two limits must differ for
	 * zoomAmt to be finite.
	 */
	public Matrix getMatrix(float scaleFactor)
	{
		// figure out where this scale would place the image to fit nicely, correcting for origin if necessary...
		float scaleRange = Zoomed_Scale - Default_Scale;
		float scaleAmt = scaleFactor - Default_Scale;
		float zoomAmt = scaleAmt / scaleRange;

		float moveX = Default_deltaX;
		moveX += (Zoomed_deltaX - Default_deltaX) * zoomAmt;
		float moveY = Default_deltaY;
		moveY += (Zoomed_deltaY - Default_deltaY) * zoomAmt;

		Matrix m = new Matrix();
		m.postScale(scaleFactor, scaleFactor);
		m.postTranslate(moveX, moveY);
		return m;
	}

    /**
     * Recomputes the limits from the current view size and returns null when they are invalid, as
     * with no owner or a zero-width view.
     */
    public Matrix getDefaultMatrix()
    {
		CalcScales();
		if (Default_Scale == 0)
			return null;		// fail?
		return getMatrix(Default_Scale);
	}

	public void setDefaultMatrix()
	{
		Matrix resetMatrix = getDefaultMatrix();
		if (resetMatrix == null)
			return;

		// Resets the zoom level along with the matrix so later ApplyScale calls start from the
		// zoomed-out limit.
		MagnificationScale = Default_Scale;	// reset zoom to lowest level
		ApplyMatrix(resetMatrix);
	}

	/**
	 * BackgroundBmp gates onDraw; the other bitmaps are drawn without null checks, so this must
	 * run before the first draw.
	 */
	public void LoadResources(Resources res)
	{
        WindSockBmp = BitmapFactory.decodeResource(res, R.drawable.wind_sock);
        SpotBmp = BitmapFactory.decodeResource(res, R.drawable.spot);
        vBarBmp = BitmapFactory.decodeResource(res, R.drawable.vbar);
        hBarBmp = BitmapFactory.decodeResource(res, R.drawable.hbar);
        BackgroundBmp = BitmapFactory.decodeResource(res, R.drawable.background);
	}
    
	/**
	 * Recurses through view groups but sets alpha only on TextViews, converting 0..255 to 0..1, so
	 * 255 gives full opacity and 128 about half.
	 */
	void SetChildAlpha(View v, int alpha)
	{
		if (v instanceof ViewGroup)
		{
			ViewGroup vg = (ViewGroup) v;
			int num = vg.getChildCount();
			for (int i = 0; i < num; i++)
				SetChildAlpha( vg.getChildAt(i), alpha);
		}

		if (v instanceof TextView)
			v.setAlpha((float) alpha / 255);
	}
	
	/**
	 * Fills whichever known fields the inflated layout has, skipping missing ones, so one method
	 * serves all four hint layouts; wind speed and direction turn red above
	 * MyUtils.WindGraphRedLine.
	 */
	void SetViewValues(View popupSpotView, int alpha)
	{
		boolean showRed = HintSpot.m_WindSpd > MyUtils.WindGraphRedLine;
		
		TextView view = (TextView) popupSpotView.findViewById(R.id.wind_spd);
		if(view != null)
		{
			view.setText(MyUtils.FormatSpeed(HintSpot.m_WindSpd));
			if (showRed)
				view.setTextColor(Color.RED);
		}
		view = (TextView) popupSpotView.findViewById(R.id.wind_dir);
		if(view != null) 
		{
			view.setText(MyUtils.FormatDirection(HintSpot.m_WindDir));
			if (showRed)
				view.setTextColor(Color.RED);
		}
		view = (TextView) popupSpotView.findViewById(R.id.temperature);
		if(view != null) 
			view.setText(MyUtils.FormatTemperature(HintSpot.m_Temperature));
		view = (TextView) popupSpotView.findViewById(R.id.temp_formula);
		if(view != null)
		{
			// update the observed temperature, and the delta, to give the wind chill...
			String Normal = MyUtils.FormatTemperatureDelta("", HintSpot.m_Temperature - HintSpot.m_ObservedTemp);
			String s = "";
			if (Normal == "")
				s = MyUtils.FormatTemperature(HintSpot.m_Temperature);
			else
			{
				s += MyUtils.FormatTemperature(HintSpot.m_ObservedTemp);
				s += " + ";
				s += Normal;
				s += " = ";
				s += MyUtils.FormatTemperature(HintSpot.m_Temperature);
			}
				
			view.setText(s);
		}
		view = (TextView) popupSpotView.findViewById(R.id.altitude);
		if(view != null) 
			view.setText(MyUtils.FormatAltitude(HintSpot.m_Altitude));
		
		SetChildAlpha(popupSpotView, alpha);
	}
}
