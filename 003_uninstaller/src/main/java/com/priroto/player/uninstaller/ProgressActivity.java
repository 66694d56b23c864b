/*
 * Shows a full-screen translucent activity with a spinning "Please wait..." dialog while the
 * uninstall runs. The dialog is created in onCreate and dismissed in onStop, so it stays visible
 * only while the activity is in the foreground. ScalaUninstallerActivity starts this activity
 * before it begins removing packages.
 */
package com.priroto.player.uninstaller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.RelativeLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressActivity extends Activity {
	/**
	 * Static, so it holds the dialog of the most recent onCreate. onStop dismisses whichever
	 * dialog it refers to at that moment.
	 */
	static ProgressDialog myProgressDialog;
	private static Logger Log = LoggerFactory.getLogger(ProgressActivity.class);
	private RelativeLayout topLayoutContainer;

	@Override
	protected void onStop() {
		super.onStop();
		Log.debug("ProgressActivity::onStop");
		myProgressDialog.dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.debug("ProgressActivity::onCreate");
		super.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		// An empty layout that fills the screen serves as the backdrop behind the dialog.
		topLayoutContainer = new RelativeLayout(this);
		RelativeLayout.LayoutParams topLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		topLayoutContainer.setLayoutParams(topLayoutParams);
		setContentView(topLayoutContainer);
		// The final true makes the dialog indeterminate, so it shows a spinner rather than a
		// percentage.
		myProgressDialog = ProgressDialog.show(this, "Scala Uninstaller",
				"Please wait...", true);
	}
	

}
