/*
 * Shows a translucent, full-screen activity with an empty layout and an indeterminate "Updating"
 * dialog over it while the install runs. The dialog is created in onCreate, shown again in onStart
 * and dismissed in onStop, so onCreate must run before either of them.
 */
package com.priroto.player.updater;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.RelativeLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressActivity extends Activity {

	private RelativeLayout topLayoutContainer;
	ProgressDialog myProgressDialog;
	private static Logger Log = LoggerFactory.getLogger(ProgressActivity.class);

	@Override
	protected void onStop() {
		super.onStop();
		Log.debug("ProgressActivity::onStop");
		myProgressDialog.dismiss();
	}

	@Override
	protected void onStart() {
		super.onStart();
		myProgressDialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.debug("ProgressActivity::onCreate");
		// The theme is applied before setContentView so the empty layout stays see-through and
		// only the dialog is visible.
		super.setTheme(android.R.style.Theme_Translucent_NoTitleBar);		
		topLayoutContainer = new RelativeLayout(this);
				
		RelativeLayout.LayoutParams topLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		topLayoutContainer.setLayoutParams(topLayoutParams);
	
		setContentView(topLayoutContainer);
		
		// ProgressDialog.show both creates and displays the dialog; the final true makes it
		// indeterminate.
		myProgressDialog = ProgressDialog.show(this, "Scala Player update", "Updating", true);
			
	}	
}
