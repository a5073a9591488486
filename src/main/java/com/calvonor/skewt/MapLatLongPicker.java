/*
 * Full-screen map that lets the user pick a point and returns it to the caller as latitude and
 * longitude extras. onCreate reads an optional start point from the launching intent and requests
 * the map asynchronously. onMapReady installs the click listeners, restores the last camera from
 * the prefCamera preference and centres on the start point if one was given. A map tap returns the
 * point with RESULT_OK, while a tap on the start marker returns RESULT_CANCELED. Both first save
 * the camera as JSON, so the next picker opens with the same view.
 */
package com.calvonor.skewt;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.JsonReader;
import android.util.JsonWriter;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.StringReader;
import java.io.StringWriter;

public class MapLatLongPicker extends FragmentActivity
        implements OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener {
    private GoogleMap googleMap = null;
    /**
     * Null when the caller passed NaN for either coordinate.
     */
    LatLng StartAt = null;

    public CameraPosition CameraFromJSON(String JSON)
    {
        // Null here and on any parse error means no saved camera, and onMapReady then skips
        // restoring it.
        if ((JSON == null) || (JSON.isEmpty()))
            return null;
        try
        {
            StringReader Reader=new StringReader(JSON);
            JsonReader jReader=new JsonReader(Reader);
            CameraPosition.Builder Ans=new CameraPosition.Builder();
            jReader.beginObject();

            double lat=Double.NaN,lng=Double.NaN;
            // Bearing,latitude,longitude,tilt,zoom
            while (jReader.hasNext()) {
                switch (jReader.nextName()) {
                    case "Bearing": Ans.bearing((float) jReader.nextDouble()); break;
                    case "Latitude":
                    {
                        lat=jReader.nextDouble();
                    } break;
                    case "Longitude":
                    {
                        lng=jReader.nextDouble();
                    } break;
                    case "Tilt": Ans.tilt((float) jReader.nextDouble()); break;
                    case "Zoom": Ans.zoom((float) jReader.nextDouble()); break;
                    default: jReader.skipValue(); break;
                }
            }
            // A missing Latitude or Longitude leaves NaN in the target.
            Ans.target(new LatLng(lat,lng));
            jReader.endObject();
            return Ans.build();
        }
        catch (Exception e)
        {
            LOG.e("Loading JSON Camera",e);
            return null;
        }
    }

    public String CameraToJSON(CameraPosition Camera)
    {
        StringWriter writer=new StringWriter();
        JsonWriter jWriter=new JsonWriter(writer);
        try {
            jWriter.beginObject();
            jWriter.name("Bearing").value(Camera.bearing);
            jWriter.name("Latitude").value(Camera.target.latitude);
            jWriter.name("Longitude").value(Camera.target.longitude);
            jWriter.name("Tilt").value(Camera.tilt);
            jWriter.name("Zoom").value(Camera.zoom);
            jWriter.endObject();
            return writer.toString();
        }
        catch (Exception e)
        {
            LOG.e("Save JSON Camera",e);
            // An empty string on failure is read back by CameraFromJSON as no saved camera.
            return "";
        }
    }

    public void SaveCamera()
    {
        // Before onMapReady there is no camera, so nothing is written.
        if (googleMap!=null) {
            String JSON = CameraToJSON(googleMap.getCameraPosition());
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor Editor = sharedPref.edit();
            Editor.putString("prefCamera", JSON);
            Editor.apply();
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        try {
            googleMap=map;
            // Listeners are installed first, so they stay set even when setMyLocationEnabled
            // throws below.
            googleMap.setOnMapClickListener(this);
            googleMap.setOnMarkerClickListener(this);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            String Camera=sharedPref.getString("prefCamera","");
            CameraPosition Last=CameraFromJSON(Camera);

            if (StartAt!=null)
            {
                // Put in a Marker at the Lat/Long if it has been set
                MarkerOptions Options=new MarkerOptions();
                Options.position(StartAt);
                googleMap.addMarker(Options);
                // Uses the last saved zoom when there is one, otherwise zoom 10.
                float Zoom=10.0f;
                if (Last!=null)
                    Zoom=Last.zoom;
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(StartAt,Zoom));
            }
            else
                if (Last!=null)
                {
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(Last));
                }
            // Throws SecurityException without location permission; it is caught and logged, and
            // the map stays usable without the location layer.
            googleMap.setMyLocationEnabled(true);
        } catch (SecurityException e) {
            LOG.e("setMyLocationEnabled",e);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        SaveCamera();
        // The only marker is the start point, so tapping it leaves the caller's fields unchanged.
        setResult(RESULT_CANCELED);
        finish();
        return true;
    }

    @Override
    public void onMapClick(LatLng point) {
        SaveCamera();
        Intent intent = new Intent();
        // Decimal degrees; the dialog formats them back to DMS.
        intent.putExtra("latitude",point.latitude);
        intent.putExtra("longitude",point.longitude);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lat_long_picker);
        // Pull in parameters

        Intent SourceIntent = getIntent();
        double lat=SourceIntent.getDoubleExtra("latitude",Double.NaN);
        double lng=SourceIntent.getDoubleExtra("longitude",Double.NaN);
        // Both extras must be real numbers; the dialog sends NaN for both when a field is blank,
        // and a missing extra also reads as NaN.
        if ((!Double.isNaN(lat))&&(!Double.isNaN(lng)))
        {
            // User has set a Lat/Long... this is where we start from
            StartAt=new LatLng(lat,lng);
        }

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called once the map is ready.
        mapFragment.getMapAsync(this);
    }

}
