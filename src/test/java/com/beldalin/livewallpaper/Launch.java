/*
 * Runs the app end to end under Robolectric with native graphics and writes PNG screenshots to
 * target/launch. It prepares a live-wallpaper device and launches the how-to screen as a launcher
 * would, capturing any offer dialog that appears. It then clicks Upgrade, builds Settings from the
 * recorded intent and polls until the more-apps list and its last icon are loaded, then captures
 * any newer dialog. Finally it draws the wallpaper into a 480x800 bitmap. Each wait is a polling
 * loop capped at 10 seconds that idles the main looper, so a response that never comes gives
 * "none" or a shorter list rather than a hang.
 */
package com.beldalin.livewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceCategory;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.widget.TextView;

import com.beldalin.livewallpaper.asteroid.HowToActivity;
import com.beldalin.livewallpaper.asteroid.HowToActivityTest;
import com.beldalin.livewallpaper.asteroid.LiveWallpaperService;
import com.beldalin.livewallpaper.asteroid.LiveWallpaperServiceTest;
import com.beldalin.livewallpaper.asteroid.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): Robolectric plays the phone. Opens the how-to screen, waits for its offer,
 * taps Upgrade, waits for the Settings list, shows the wallpaper, and prints and saves each screen
 * under target/launch/. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	/**
	 * This path is relative to the working directory; start() creates it with mkdirs before
	 * anything is saved.
	 */
	private static final File OUT = new File("target/launch");

	@Test
	public void start() throws Exception {
		OUT.mkdirs();
		// Without this setup the how-to screen shows its no-support layout, where
		// howto_description is null and the print below would fail.
		HowToActivityTest.setUpLiveWallpaperDevice();

		HowToActivity howTo = Robolectric.buildActivity(HowToActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		System.out.println("How-to screen: " + ((TextView) howTo.findViewById(R.id.howto_description)).getText());
		save(howTo.getWindow().getDecorView(), "howto.png");
		// A null previous dialog means any dialog counts. The dialog returned is kept so the later
		// wait can tell a new dialog from this one.
		Dialog offer = saveDialog("Offer on start", null, "offer_on_start.png");

		howTo.findViewById(R.id.button_upgrade).performClick();
		// The click only records the intent, so Settings is built from the intent that shadowOf
		// returns.
		Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(howTo).getNextStartedActivity()).setup().get();
		PreferenceCategory list = (PreferenceCategory) settings.findPreference("targetCategory");
		// the icons load after the list, in turn: the last icon ends the loading
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && (list.getPreferenceCount() == 0
				|| list.getPreference(list.getPreferenceCount() - 1).getIcon() == null);) {
			// The sleep lets background loads progress on their own threads, and idle runs the
			// main-looper posts that add the preferences and their icons.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("Settings, more apps:");
		for (int i = 0; i < list.getPreferenceCount(); i++) {
			System.out.println("  " + list.getPreference(i).getTitle() + " - " + list.getPreference(i).getSummary());
		}
		save(settings.getWindow().getDecorView(), "settings.png");
		// Passing the first dialog means only a dialog shown after it is saved.
		saveDialog("Offer in settings", offer, "offer_in_settings.png");

		LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
		// This bitmap serves as the wallpaper surface; its centre pixel at 240,400 is printed
		// below.
		Bitmap surface = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		WallpaperService.Engine engine = LiveWallpaperServiceTest.showWallpaper(service, surface);
		// This advances the main looper's clock by 200 ms, so drawing scheduled on it runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		System.out.println("Wallpaper: 480x800, colour now " + Integer.toHexString(surface.getPixel(240, 400)));
		surface.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(OUT, "wallpaper.png")));
		// Destroying the engine stops the painting through the engine's onDestroy.
		engine.onDestroy();
		System.out.println("Screens saved in " + OUT);
	}

	/** Waits, bounded, for a dialog other than the one given; prints its title and saves it. */
	private static Dialog saveDialog(String what, Dialog before, String name) throws Exception {
		// The loop ends when the latest dialog differs from before or after 10 seconds. The
		// comparison is by identity, so the same dialog again counts as none.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
				&& ShadowDialog.getLatestDialog() == before;) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println(what + ": " + (dialog == before ? "none" : shadowOf(dialog).getTitle()));
		// No new dialog means nothing is saved, and before is returned unchanged.
		if (dialog != before) {
			save(dialog.getWindow().getDecorView(), name);
		}
		return dialog;
	}

	/**
	 * The view must already be laid out, because a width or height of 0 makes createBitmap throw.
	 */
	private static void save(View view, String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(OUT, name)));
	}
}
