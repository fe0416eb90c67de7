/*
 * Checks that the wallpaper cycles through seven drawable frames while visible and draws nothing
 * while hidden. showWallpaper, which Launch also uses, drives an engine as the system would:
 * create, set the size, then make it visible. It does this over a proxy SurfaceHolder whose
 * lockCanvas returns a canvas on the given bitmap, so drawn pixels can be read back.
 */
package com.beldalin.livewallpaper.asteroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperServiceTest {

	/** Shows the wallpaper as the system does, on a surface whose canvas draws into the bitmap. */
	public static WallpaperService.Engine showWallpaper(LiveWallpaperService service, final Bitmap surface) {
		// Every holder method except lockCanvas returns null here, so unlockCanvasAndPost and the
		// others do nothing.
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] { SurfaceHolder.class },
				(proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(surface) : null);
		WallpaperService.Engine engine = service.onCreateEngine();
		engine.onCreate(holder);
		engine.onSurfaceChanged(holder, 0, surface.getWidth(), surface.getHeight());
		engine.onVisibilityChanged(true);
		return engine;
	}

	@Test
	public void showsTheFramesInTurnWhileVisibleAndNothingWhileHidden() {
		LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
		List<Integer> colours = new ArrayList<Integer>();
		for (int i = 0; i < 7; i++) {
			// Frames frame0 to frame6 are looked up by name. Each must have a distinct first
			// pixel, so one pixel identifies which frame is on screen.
			int res = service.getResources().getIdentifier("frame" + i, "drawable", service.getPackageName());
			colours.add(BitmapFactory.decodeResource(service.getResources(), res).getPixel(0, 0));
		}
		assertEquals(7, colours.stream().distinct().count());

		Bitmap surface = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		WallpaperService.Engine engine = showWallpaper(service, surface);

		// The starting frame is found from the centre pixel, so the test does not depend on which
		// frame comes first.
		int shown = colours.indexOf(surface.getPixel(240, 400));
		assertTrue(shown >= 0);
		// Each 50 ms step should advance one frame, wrapping after frame 6: starting from 5 gives
		// 6, 0, 1 and so on. The checked corners confirm the frame fills the 480x800 surface.
		for (int step = 0; step < 8; step++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			shown = (shown + 1) % 7;
			assertEquals(colours.get(shown).intValue(), surface.getPixel(0, 0));
			assertEquals(colours.get(shown).intValue(), surface.getPixel(479, 799));
		}

		engine.onVisibilityChanged(false);
		// The surface is erased to 0 and then 500 ms pass, so any draw while hidden would change
		// the centre pixel.
		surface.eraseColor(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(0, surface.getPixel(240, 400));
		engine.onDestroy();
	}
}
