/*
 * Remembers an Artist's zoom state as its matrix, magnification scale and coordinate converter,
 * and compares that state with the Artist's current one. It also puts the saved state back, or
 * resets the Artist to its default view when nothing was saved.
 */
package com.calvonor.skewt;

import android.graphics.Matrix;

// Used for restoring user zoom level
class ZoomMemory
{
	Matrix ArtistMatrix;
	float ArtistMagnificationScale;
	GraphCoordConverter CoordHelper;

	ZoomMemory()
	{
		ArtistMatrix = null;
	}

	void SaveUserZoom(Artist artist)
	{
		// The matrix is copied, so later changes to the artist's matrix leave the saved one
		// unchanged.
		ArtistMatrix = new Matrix(artist.M);
		ArtistMagnificationScale = artist.MagnificationScale;
		CoordHelper = new GraphCoordConverter(artist.CoordHelper);
	}

	boolean IsCurrent(Artist artist)
	{
		// False until SaveUserZoom has run.
		return (ArtistMatrix != null && ArtistMatrix.equals(artist.M) &&
				ArtistMagnificationScale == artist.MagnificationScale &&
				CoordHelper.equals(artist.CoordHelper));
	}

	void RestoreUserZoom(Artist artist)
	{
		if (ArtistMatrix == null)
		{
			artist.CoordHelper = new GraphCoordConverter();
			artist.setDefaultMatrix();
		}
		else
		{
			artist.CoordHelper = new GraphCoordConverter(CoordHelper);
			artist.MagnificationScale = ArtistMagnificationScale;
			artist.ApplyMatrix(ArtistMatrix);
		}

		// Runs after both branches, so the converter's cache is cleared whichever view was set.
		artist.CoordHelper.ClearCache();
	}
}
