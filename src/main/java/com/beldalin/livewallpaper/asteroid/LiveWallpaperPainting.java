package com.beldalin.livewallpaper.asteroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * This class paints the animation frames
 * onto the canvas of the surface passed.
 * 
 */
public class LiveWallpaperPainting extends Thread {
	
	static boolean initialized = false;
	static List<Bitmap> frame = new ArrayList<Bitmap>();
	static Bitmap snowflake = null;

		// screen size
		private int width;
		private int height;
		// update characteristics
		private final Handler mHandler = new Handler();
		private int fIndex = 0;
		private boolean mVisible;
		// access to context and surface
		private SurfaceHolder surfaceHolder;
		private Context context;

		public LiveWallpaperPainting(SurfaceHolder surfaceHolder, Context context) {
			// keep track of context and surface
			this.surfaceHolder = surfaceHolder;
			this.context = context;
			
		}

		
		/**
		 * stop wallpaper updates when paused
		 */
		public void pausePainting() {
			// update the visibility flag
			mVisible = false;
			// stop updates
			mHandler.removeCallbacks(mDraw);
		}

		/**
		 * restart paused wallpaper
		 */
		public void resumePainting() {
			// set visible and update
			mVisible = true;
			doDraw();
		}

		/**
		 * stop drawing
		 */
		public void stopPainting() {
			// mark invisible so we cancel redrawing
			mVisible = false;
			// cancel the redraw callback
			mHandler.removeCallbacks(mDraw);
		}

		
		/**
		 * doDraw is called by the handler in regular periods
		 */
		public void doDraw() {
			// declare canvas object to draw on
			Canvas canvas = null;
			try {
				// obtain canvas for drawing
				canvas = surfaceHolder.lockCanvas();
				if (canvas != null) {
					// we have a canvas, draw the current frame
					doDraw(canvas);
				}
			} finally {
				// we have a canvas and can unlock it to draw again
				if (canvas != null) {
					try {
						surfaceHolder.unlockCanvasAndPost(canvas);
					} catch (Exception e) {
						// IllegalArgumentException - surface not valid
					}
				}
			}
			// remove pending draw callbacks
			mHandler.removeCallbacks(mDraw);
			// check if we're visible
			if (mVisible) {
				// we are, so post new draw runnable
				mHandler.postDelayed(mDraw, 50);
			}
		}

		
		/**
		 * set the screen size
		 */
		public void setSurfaceSize(int width, int height) {
			// store new width and height
			this.width = width;
			this.height = height;
			
			if (!initialized)
			{
				for (int i=0 ; i<7 ; i++)
				{
					int res = context.getResources().getIdentifier("frame" + i, "drawable", context.getPackageName());
					frame.add(BitmapFactory.decodeResource(context.getResources(), res));
				}
				initialized = true;
			}
			
			// redraw canvas
			doDraw();
		}
		
		
		/** 
		 * Unused in this implementation*/
		public void doTouchEvent(MotionEvent event) { }
		
		
		/**
		 * draw the current frame
		 * @param canvas
		 */
		private void doDraw(Canvas canvas) {
			// make sure data available
			try {
				if (canvas != null && width > 0 && height > 0) {
					fIndex ++;
					if (fIndex >= frame.size())
						fIndex = 0;

					if (frame.get(fIndex) == null) {
						int res = context.getResources().getIdentifier("frame" + fIndex, "drawable", context.getPackageName());
						frame.set(fIndex, BitmapFactory.decodeResource(context.getResources(), res));
					}
					Bitmap b = frame.get(fIndex);
					Rect src = new Rect(0, 0, b.getWidth(), b.getHeight());
					Rect dst = new Rect(0, 0, width, height);
					canvas.drawBitmap(b, src, dst, null);
				}
			} catch (Exception ex) {
				// ignore drawing errors
			}
		}
		
		
		/**
		 * perform the drawing
		 */
		private final Runnable mDraw = new Runnable() {
			@Override
			public void run() {
				doDraw();
			}
		};

}
