package com.selnevik.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

	/** The request code the activity's onRequestPermissionsResult checks. */
	public static final int REQUEST_CODE = 2018;

	private static final String[] PERMISSIONS = { Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.CAMERA };

	/** Asks for the permissions the app needs that are not granted yet (none asked if all are). */
	public static void onRequestPermissions(Activity activity) {
		List<String> missing = new ArrayList<String>();
		for (String p : PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
				missing.add(p);
			}
		}
		if (!missing.isEmpty()) {
			ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
		}
	}
}
