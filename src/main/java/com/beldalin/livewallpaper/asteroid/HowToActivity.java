/*
 * Shows an instruction screen for choosing the live wallpaper. onCreate requires both the
 * live-wallpaper system feature and an activity that handles the chooser action. If both hold, it
 * picks a landscape or portrait layout and wires close, "take me" and upgrade buttons; otherwise
 * it shows a no-support layout with only a close button. "Take me" shows a toast built from string
 * resources, opens the chooser and finishes, while upgrade opens Settings. initAds runs at the end
 * of onCreate on both paths.
 */
package com.beldalin.livewallpaper.asteroid;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.BaseAdActivity;
import com.beldalin.livewallpaper.Settings;

import java.util.List;

/**
 * Shows the how-to screen with buttons to close it,
 * open the live wallpaper chooser or open the settings.
 */
public class HowToActivity extends BaseAdActivity {

	/**
	 * Set at the end of onCreate; the take-me listener uses it for resources and for the toast.
	 */
	Context context;
	
	/**
	 * Check if the intent is available
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		  final PackageManager packageManager = context.getPackageManager();
		  final Intent intent = new Intent(action);
		  // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which are the
		  // ones an implicit startActivity can launch. An empty list means launching the chooser
		  // would fail.
		  List<ResolveInfo> list =
		    packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		  return list.size() > 0;
	}
	
	/**
	 * This holds a resource id, not text; it is resolved to a string only when "take me" is
	 * clicked.
	 */
	protected int APP_NAME = R.string.app_name;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Both checks are needed, because the feature flag alone does not prove that a chooser
	    // activity is installed.
	    boolean hasLiveWallpaperSupport =
	            getPackageManager().hasSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER) &&
	            isIntentAvailable(this, WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
	    // Must run before setContentView, because Android throws if a window feature is requested
	    // after content is set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow()
	            .getDecorView()
	            .setBackgroundResource(android.R.color.transparent);
	    // Check that Live Wallpapers are available
	    if (hasLiveWallpaperSupport) {
	      if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	  setContentView(R.layout.howto_landscape);     	  
	      } else {
	    	  setContentView(R.layout.howto);
	      }

	      /* CLOSE */
	      Button button_close = findViewById(R.id.button_close);
	      button_close.setOnClickListener(new ButtonCloseListener());
	      
	      /* TAKE ME */
	      Button button_takeme = findViewById(R.id.button_takeme);
	      button_takeme.setOnClickListener(new ButtonTakeMeListener());
	      
	      /* UPGRADE */
	      Button button_upgrade = findViewById(R.id.button_upgrade);
	      button_upgrade.setOnClickListener(new ButtonUpgradeListener());
	      
	      TextView textView = findViewById(R.id.howto_description);
	      textView.setText(R.string.howto_text1);
	      	      
	    } else {
	      // The no-support layout is only searched for button_close, since the other buttons and
	      // the description are never looked up on this path.
	      setContentView(R.layout.howto_nosupport);
	      
	      /* CLOSE */
	      Button button_close = findViewById(R.id.button_close);
	      button_close.setOnClickListener(new ButtonCloseListener());
	    }
	    context = this.getBaseContext();
		initAds();
	}

	/**
	 * Close button listener
	 */
	private class ButtonCloseListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
		}
	}

	/**
	 * "Take me" button listener
	 */
	private class ButtonTakeMeListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			Resources resources = context.getResources();
			String toast1 = resources.getString(R.string.howto_toast1);
			String toast2 = resources.getString(R.string.howto_toast2);
			// Gives toast1 + ' "' + app name + '" ' + toast2, so the app name appears quoted
			// between the two resource strings.
			String toast = toast1 + " \"" + resources.getString(APP_NAME) + "\" " + toast2;
			Toast t = Toast.makeText(context, toast, Toast.LENGTH_SHORT);
			// Keeps half the default horizontal offset and places the toast 200 pixels from the
			// centre vertically.
			t.setGravity(Gravity.CENTER,t.getXOffset() / 2, 200);

			// The toast is shown before the chooser starts and this activity finishes. A toast is
			// not part of the activity's window, so the message can stay on screen over the
			// chooser.
			t.show();
			// Show live wallpapers selector
	        startActivity(
	                new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
	        // Close current activity
	        finish();
		}
	}
	
	/**
	 * "Upgrade" button listener
	 */
	private class ButtonUpgradeListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Settings opens without finish(), so going back returns to this screen.
			final Intent intent = new Intent(HowToActivity.this, 
					Settings.class);
			startActivity(intent);
		}
	}
	
}
