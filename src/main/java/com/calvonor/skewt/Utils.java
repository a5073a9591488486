/*
 * Assorted helpers: media scanning of written files, file age, copying the logcat buffer into LOG,
 * an exponential smoothing filter, dp-to-pixel conversion, copying a raw resource to external
 * storage, and a readable device name.
 */
package com.calvonor.skewt;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.TypedValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

class Utils {
	
    static void ScanFile(Context c,File f) {
    	LOG.i("ScanFile : "+f.toString());
    	Uri uri = Uri.fromFile(f);
    	Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    	i.setData(uri);
    	c.sendBroadcast(i);
    }

    public static long FileAgeSeconds(File f) {
    	Date lastModDate = new Date(f.lastModified());
    	Date now = new Date();
    	// Milliseconds are cut to whole seconds; lastModified gives 0 for a missing file, so the
    	// age then counts from the epoch.
    	return (now.getTime()-lastModDate.getTime())/1000;
    }
 
    static void DumpLog() {
       	LOG.i("***************************");
       	LOG.i("***************************");
    	try {               
                // logcat -d dumps the current buffer and exits, so the read loop ends at its end
                // of stream.
                Process process = Runtime.getRuntime().exec("logcat -d");
                BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                  LOG.i(line);
                }
        } catch (Exception e) {
          LOG.e("DumpLog",e);
        }
       	LOG.i("---------------------------");
       	LOG.i("---------------------------");
    	
    }
 
 
    /**
     * Exponential smoothing: each reading moves the stored value by NewValueWeight of the gap.
     * With weight 0.25, last value 10 and reading 20, the result is 0.75*10+0.25*20=12.5.
     */
    public static class LowPassFilter {
            int m_SampleCount;
            double m_LastValue;
            double m_FactorA,m_FactorB; 
            
            LowPassFilter(double InitialValue,double NewValueWeight) {
                   m_SampleCount=1;
                   m_LastValue = InitialValue;
                   m_FactorA = 1-NewValueWeight;
                   m_FactorB = NewValueWeight;
            }
            double NewReading(double Reading) {
                   ++m_SampleCount;
                   m_LastValue = m_FactorA * m_LastValue + m_FactorB * Reading;
                   return m_LastValue;
            }
    }
       
    static float Pixels(Context Context,int Dp) {
    	// Converts dp to pixels using the screen's display density.
    	return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Dp, Context.getResources().getDisplayMetrics());
    }

    static void CopyResourceFile(Context c,String FileName,int Res) {
	    // Target is the IGCDroid folder on external storage, and an existing file is overwritten.
	    // Copying runs in 512000-byte chunks, and any failure is logged, not rethrown.
	    File dest_file = new File(Environment.getExternalStorageDirectory(),"IGCDroid/" + FileName);
    	  try (InputStream is = c.getResources().openRawResource(Res);
    	       FileOutputStream fos = new FileOutputStream(dest_file)) {
    	     byte[] buffer = new byte[4096*125];
    	     int read_count = is.read(buffer);
    	     while (read_count != -1) {
    	        fos.write(buffer, 0, read_count);
    	        read_count = is.read(buffer);
    	     }
    	     // Closed before scanning so every byte is written when the scanner reads the file;
    	     // the later automatic close then has no effect.
    	     fos.close();    	     
    	     Utils.ScanFile(c, dest_file);    	     
    	  } catch (Exception e) {
    		  LOG.e("CopyResourcefile", e);
    	  }
    }

	static String getDeviceName() {
	  String manufacturer = Build.MANUFACTURER;
	  String model = Build.MODEL;
	  // Avoids repeating the maker when the model already starts with it, ignoring case.
	  if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
	    return capitalize(model);
	  } else {
	    return capitalize(manufacturer) + " " + model;
	  }
	}
	/**
	 * Uppercases only the first character; null or empty input gives an empty string.
	 */
	private static String capitalize(String s) {
	  if (s == null || s.length() == 0) {
	    return "";
	  }
	  char first = s.charAt(0);
	  if (Character.isUpperCase(first)) {
	    return s;
	  } else {
	    return Character.toUpperCase(first) + s.substring(1);
	  }
	} 

}
