/*
 * Tests HowToActivity's buttons and layouts under Robolectric. setUpLiveWallpaperDevice, which
 * Launch also calls, registers the live-wallpaper feature and a chooser activity for
 * ACTION_LIVE_WALLPAPER_CHOOSER. With that setup the activity shows its how-to layout. Without it
 * the activity shows a layout with only Close, which the last test checks.
 */
package com.beldalin.livewallpaper.asteroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldalin.livewallpaper.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HowToActivityTest {

	/** A device with live wallpapers: the feature, and a chooser that answers the intent. */
	public static void setUpLiveWallpaperDevice() {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.setSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER, true);
		// The component name is arbitrary; it only has to exist and answer the chooser intent.
		ComponentName chooser = new ComponentName("picker", "picker.Chooser");
		pm.addActivityIfNotPresent(chooser);
		IntentFilter filter = new IntentFilter(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
		// CATEGORY_DEFAULT is needed because implicit activity starts only match filters that
		// include it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(chooser, filter);
	}

	@Test
	public void takeMeShowsToastOpensChooserAndCloses() {
		setUpLiveWallpaperDevice();
		HowToActivity activity = Robolectric.setupActivity(HowToActivity.class);
		TextView text = activity.findViewById(R.id.howto_description);
		assertEquals(activity.getString(R.string.howto_text1), text.getText().toString());

		activity.findViewById(R.id.button_takeme).performClick();
		// The expected toast joins toast1, the quoted app name and toast2 with spaces.
		assertEquals(activity.getString(R.string.howto_toast1) + " \"" + activity.getString(R.string.app_name) + "\" "
				+ activity.getString(R.string.howto_toast2), ShadowToast.getTextOfLatestToast());
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
		// Take me both starts the chooser and finishes the how-to screen.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void upgradeOpensSettingsAndCloseCloses() {
		setUpLiveWallpaperDevice();
		HowToActivity activity = Robolectric.setupActivity(HowToActivity.class);
		activity.findViewById(R.id.button_upgrade).performClick();
		assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Unlike Take me, Upgrade leaves the how-to screen open.
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.button_close).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeUsesLandscapeLayout() {
		setUpLiveWallpaperDevice();
		HowToActivity activity = Robolectric.setupActivity(HowToActivity.class);
		// The land qualifier selects the landscape layout, and the description's parent is its
		// root, which is horizontal there.
		LinearLayout root = (LinearLayout) activity.findViewById(R.id.howto_description).getParent();
		assertEquals(LinearLayout.HORIZONTAL, root.getOrientation());
	}

	@Test
	public void withoutLiveWallpapersShowsNoSupportWhoseCloseCloses() {
		// Robolectric's device has neither the feature nor the chooser
		HowToActivity activity = Robolectric.setupActivity(HowToActivity.class);
		// A null description shows that the no-support layout was inflated instead of the how-to
		// one.
		assertNull(activity.findViewById(R.id.howto_description));
		activity.findViewById(R.id.button_close).performClick();
		assertTrue(activity.isFinishing());
	}
}
