package com.calvonor.skewt;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

class PolyLine {

	public ArrayList<XY> m_Pts;
	
	public PolyLine() {
		m_Pts=new ArrayList<XY>();
	}
	
	/**
	 * 99999 marks "no previous point", so the first point only starts the path. Fewer than two
	 * points draw nothing.
	 */
	public void Draw(Canvas c,Paint p) {
		float LastX=99999,LastY=99999;
		for (XY point : m_Pts) {
			if (LastX!=99999) {
				c.drawLine(LastX, LastY, point.m_X, point.m_Y, p);
			}
			LastX=point.m_X;
			LastY=point.m_Y;				
		}
	}
	
	// given a reference point, find the point on this line at the same Y
	// If the line doesn't span that Y, return false. Result is returned in the XY Pt
    public boolean ClosestPt(XY Ref,XY Pt) {
          if (m_Pts.size()<2) return false;
          if (m_Pts.get(0).m_Y < Ref.m_Y)                 return false;
          if (m_Pts.get(m_Pts.size()-1).m_Y > Ref.m_Y) return false;
          
          XY PrevXY = m_Pts.get(0);
          for (int n=1;n<m_Pts.size();++n) {
                                        // Find the segment that crosses the reference Y
                                        // and interpolate along it

              XY CurXY=m_Pts.get(n);              
                                
              // The strict test means a Ref equal to the last point's Y passes the checks above
              // but returns false. For a previous Y of 100, current 50 and ref 80, YRatio is 0.4.
              if (CurXY.m_Y<Ref.m_Y) {
                        float YRatio = (Ref.m_Y-PrevXY.m_Y)/(CurXY.m_Y-PrevXY.m_Y);
                        float NewX = PrevXY.m_X+(CurXY.m_X-PrevXY.m_X)*YRatio;
                        if (Pt!=null) {
                              Pt.m_Y=Ref.m_Y;
                              Pt.m_X=NewX;                      
                        }
                        return true;
              }
              PrevXY=CurXY;             
          }
          return false;
    }

	
}
