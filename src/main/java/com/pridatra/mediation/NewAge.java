/*
 * Decides whether to show a one-app offer dialog, and shows it. Both public entry points load
 * settings through Util and then check one flag: insettings when called from settings, onstart
 * otherwise. If that flag is set, showOffer asks for up to cnt apps for the pID placement and
 * picks one at random. It then fetches and scales that app's icon inside the callback and posts
 * the dialog to the UI thread. The dialog's OK button opens the app's URL.
 */
package com.pridatra.mediation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import java.util.List;

public class NewAge
{
	// placement of the offer wall, and how many apps to ask it for
	private static final String pID = "asteroid";
	private static final int cnt = 10;
	
	
	//--------------------------------------------------------------------------
	// Offer on start, and in settings
	//--------------------------------------------------------------------------
	public static void start(final Activity activity)
	{
		start(activity, false);
	}
	
	public static void startInSettings(final Activity activity)
	{
		start(activity, true);
	}
	
	private static void start(final Activity activity, final boolean inSettings)
	{
		Util.loadSettings(new IListener() {
			public void onSettingsLoaded() {
				// The flag is read only once loading has finished, so it reflects the settings
				// just loaded.
				if (inSettings ? Util.insettings : Util.onstart)
					showOffer(activity);
			}
			// Only the settings callback matters for this path, so the apps callback is left
			// empty.
			public void onAppsLoaded(List<App> list) { }
		});
	}
	
	
	//--------------------------------------------------------------------------
	// Show one app of the offer wall in a dialog
	//--------------------------------------------------------------------------
	private static void showOffer(final Activity activity)
	{
		Util.getApps(activity, pID, cnt, new IListener() {
			public void onSettingsLoaded() { }
			public void onAppsLoaded(List<App> list) {
				final App app = Util.getRandomApp(list);
				// A null pick ends quietly, with no dialog shown.
				if (app == null)
					return;
				// The icon is fetched and scaled to 48 before the hand-off to the UI thread. A
				// null bitmap gives a dialog without an icon.
				Bitmap bitmap = Util.getBitmapFromURL(app.getUrlImg());
				final Bitmap icon = bitmap == null ? null : Util.scaleBitmap(bitmap, 48, activity);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// The activity may have closed while the apps loaded, so no dialog is
						// built for a finishing activity.
						if (activity.isFinishing())
							return;
						AlertDialog.Builder builder = new AlertDialog.Builder(activity)
							.setTitle(app.getTitle())
							.setMessage(app.getDesc())
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getUrlApp())));
								}
							})
							.setNegativeButton(android.R.string.cancel, null);
						if (icon != null)
							builder.setIcon(new BitmapDrawable(activity.getResources(), icon));
						builder.show();
					}
				});
			}
		});
	}
}
