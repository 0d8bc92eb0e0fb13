package com.example.phonegap1;

import android.os.Bundle;
import android.os.Environment;

import org.apache.cordova.CordovaActivity;

/**
 * The offline reader: opens a downloaded book in the offline player that Main copies to
 * Flipbook/offlineplayer.
 */
public class MainActivity extends CordovaActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		String fbRoot = Environment.getExternalStorageDirectory().getPath() + "/Flipbook";
		super.loadUrl("file://" + fbRoot + "/offlineplayer/index.html?fup=" + extras.getString("fup")
				+ "&bkid=" + extras.getString("bid"));
	}
}
