package com;

import android.app.Activity;

import com.pridatra.mediation.NewAge;

/**
 * Base of the app's activities: starts the offer on start.
 */
public class BaseAdActivity extends Activity {

	protected void initAds() {
		NewAge.start(this);
	}
}
