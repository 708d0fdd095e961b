/*
 * Shows a dialog titled with the app's name, with a version line made of a label string and the
 * manifest's versionName, which is read through the package manager.
 */
package com.peldenex.wificloud;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * About: the app's name and version.
 */
public class AboutDialog extends Dialog {

	public AboutDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_about);
		setTitle(R.string.app_name);
		((TextView) findViewById(R.id.about_version)).setText(
				getContext().getString(R.string.setting_app_version) + " " + getVersion(getContext()));
	}

	/**
	 * The manifest's versionName; "" when the package cannot be read.
	 */
	static String getVersion(Context context) {
		try {
			// Flags 0 asks for no extra package details, since only versionName is read.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
