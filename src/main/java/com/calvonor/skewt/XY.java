/*
 * Holds a pair of float coordinates, with a constructor that copies another pair's values.
 */
package com.calvonor.skewt;

// A shorthand location coordinate
class XY
{
	float m_X;
	float m_Y;

	public XY(float x, float y)
	{
		m_X = x;
		m_Y = y;
	}

	public XY(XY toCopy)
	{
		m_X = toCopy.m_X;
		m_Y = toCopy.m_Y;
	}
}
