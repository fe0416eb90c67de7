/*
 * Connects the system's wallpaper lifecycle to a LiveWallpaperPainting. Each engine builds one
 * painting over its surface holder and passes it the surface size. It resumes or pauses the
 * painting as visibility changes, and stops it when the surface or the engine is destroyed.
 */
package com.beldalin.livewallpaper.asteroid;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * The live wallpaper: its engine hands the surface to LiveWallpaperPainting.
 */
public class LiveWallpaperService extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new LiveWallpaperEngine();
	}

	class LiveWallpaperEngine extends Engine {

		private LiveWallpaperPainting painting;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// The painting is created here, so every later callback relies on onCreate having run
			// first. getApplicationContext resolves to the enclosing service.
			painting = new LiveWallpaperPainting(surfaceHolder, getApplicationContext());
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Stop is reached from both onSurfaceDestroyed and onDestroy, so it can run twice for
			// one engine.
			painting.stopPainting();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible) {
				painting.resumePainting();
			} else {
				painting.pausePainting();
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			painting.setSurfaceSize(width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			painting.stopPainting();
		}
	}
}
