/*
 * Holds the user on this screen until INTERNET and ACCESS_NETWORK_STATE are granted.
 * CheckCriticalPermissions opens it when any is missing, onCreate requests them, and each result
 * either closes the screen or shows a retry button that requests again.
 */
package com.calvonor.skewt;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionGateActivity extends Activity implements View.OnClickListener {
	
	private static final int MY_PERMISSIONS_REQUEST = 42;

	static String[] CriticalPermissions = {
		Manifest.permission.INTERNET,
		Manifest.permission.ACCESS_NETWORK_STATE
		};
	
	private Button AskAgainButton=null;
	
	/**
	 * True only when every listed permission is granted; a single refusal returns false.
	 */
	public static boolean HasCriticalPermissions(Context c) {
        for (int n=0;n<CriticalPermissions.length;++n) {
        	int Result=ContextCompat.checkSelfPermission(c, CriticalPermissions[n]);
        	if (Result!=PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;        	
	}
	
	public static void CheckCriticalPermissions(Context c) {
		if (HasCriticalPermissions(c)) return;
		// ask user
		Intent intent = new Intent(c, PermissionGateActivity.class);
		c.startActivity(intent);
	}

	   @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.act_permission_gate);	
			AskAgainButton = (Button)findViewById(R.id.fab_recheck);
			AskAgainButton.setOnClickListener(this);
			// Stays hidden until a request comes back with something still refused.
			AskAgainButton.setVisibility(View.GONE);

			RequestPermissions(this);			
	   }
	   private void RequestPermissions(Activity a) {
		   ActivityCompat.requestPermissions(a,CriticalPermissions,MY_PERMISSIONS_REQUEST);
	   }
	   @Override
	   public void onRequestPermissionsResult(int Requests, String perms[], int[] results) {
		   // Re-checks the live permission state instead of reading the results array.
		   if (HasCriticalPermissions(this)) finish();
		   else AskAgainButton.setVisibility(View.VISIBLE);   
	   }
	   @Override   
	   public void onBackPressed() {		   
	   }
	   @Override
	   public void onClick(View v) {
		   RequestPermissions(this);			
	   }
	   
	   
	}
