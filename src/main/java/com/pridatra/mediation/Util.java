/*
 * Static helpers shared by the mediation code: global configuration kept in static fields, a
 * throttled settings fetch, an app-list fetch from an offer-wall endpoint, and URL and bitmap
 * utilities. loadSettings and getApps do their network work on new threads and report through
 * IListener callbacks on those threads. The exception is a throttled loadSettings, which calls
 * back at once on the caller's thread. fetchAppsJSON fetches the advertising ID once, keeps it in
 * gaid and appends it to each offer-wall request. The boolean flags are written from the settings
 * thread without synchronization.
 */
package com.pridatra.mediation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class Util
{
	/**
	 * Both base URLs can be overridden through the "newage.server" and "newage.offerwall" system
	 * properties; otherwise the built-in defaults apply.
	 */
	public static String server = System.getProperty("newage.server", "http://203.0.113.10");
	public static String offerwall = System.getProperty("newage.offerwall", "https://admin.appnext.com");
	public static String gaid = null;
	public static boolean onstart = false;
	public static boolean insettings = false;
	public static boolean appwall = false;
	public static boolean bubble = false;
	public static boolean push = false;
	public static boolean icon = false;
	public static boolean newusers = false;
	public static boolean prolab = false;
	/**
	 * Milliseconds; starting at 0 makes the first loadSettings call always fetch.
	 */
	private static long lastSettingsUpdate = 0;
	
	
	//--------------------------------------------------------------------------
	// Check settings (refreshed at most every 10 minutes)
	//--------------------------------------------------------------------------
	public static void loadSettings(final IListener listener)
	{
		long now = Calendar.getInstance().getTimeInMillis();
		// 10 * 60 * 1000 = 600000 ms. For example, a call made 300000 ms after the last fetch
		// skips the network and calls the listener at once.
		if (now - lastSettingsUpdate > 10 * 60 * 1000)
		{
			// The timestamp is set before the thread starts. A failed fetch therefore also blocks
			// retries for ten minutes, and a second call in that window starts no second thread.
			lastSettingsUpdate = now;
			
			new Thread(new Runnable() {
				public void run() {
					try
					{
						JSONObject json = fetchSettingsJSON();
						onstart = json.getBoolean("onstart");
						insettings = json.getBoolean("insettings");
						appwall = json.getBoolean("appwall");
						bubble = json.getBoolean("bubble");
						// These four flags are sticky: once true they stay true for the process,
						// while the first four are overwritten on every successful fetch.
						if (!push)
							push = json.getBoolean("push");
						if (!icon)
							icon = json.getBoolean("icon");
						if (!newusers)
							newusers = json.getBoolean("newusers");
						if (!prolab)
							prolab = json.getBoolean("prolab");
						listener.onSettingsLoaded();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						// The listener is called even on failure. Flags keep their earlier values,
						// except for those already assigned before the exception.
						listener.onSettingsLoaded();
					}
				}
			}).start();
		}
		else
			listener.onSettingsLoaded();
	}
	
	
	//--------------------------------------------------------------------------
	// Apps
	//--------------------------------------------------------------------------
	public static void getApps(final Context context, final String pID, final int cnt, final IListener listener)
	{
		// onAppsLoaded runs only when the "apps" array is non-empty. The list can still be empty
		// if every element fails to parse. On any error or an empty array the listener is never
		// called.
		new Thread(new Runnable() {
			public void run() {
				try
				{
					JSONObject json = fetchAppsJSON(context, cnt, pID);
					if (json != null) {
						JSONArray arr = json.getJSONArray("apps");
						if (arr.length() > 0)
						{
							List<App> list = new ArrayList<App>();
							for (int i=0; i < arr.length(); i++) {
								try
								{
									JSONObject o = arr.getJSONObject(i);
									App app = new App();
									app.setTitle(o.getString("title"));
									app.setDesc(o.getString("desc"));
									app.setUrlImg(o.getString("urlImg"));
									app.setUrlApp(o.getString("urlApp"));
									list.add(app);
								}
								catch (Exception ex) {}
							}
							listener.onAppsLoaded(list);
						}
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Removes the chosen app from the caller's list, so repeated calls return different entries
	 * until the list is empty. A null or empty list returns null. For example, with size 3,
	 * nextInt picks an index from 0 to 2.
	 */
	public static App getRandomApp(List<App> list)
	{
		try
		{
			if (list != null && list.size() > 0) {
				Random rand = new Random();
				int r = rand.nextInt(list.size());
				App app = list.get(r);
				list.remove(app);
				return app;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}
	
	
	//--------------------------------------------------------------------------
	// Fetch Apps JSON
	//--------------------------------------------------------------------------
	private static JSONObject fetchAppsJSON(Context c, int cnt, String pID) throws Exception
	{
		// Only a non-null ID is cached, so a failed lookup is retried on the next call. The lookup
		// blocks, which is why this runs only on getApps' worker thread.
		if (gaid == null) gaid = getGAID(c);
		
		// For example, pID "abc" and cnt 5 give offerwall +
		// "/offerWallApi.aspx?id=abc&cnt=5&type=json", with "&did=" and the ID appended when one
		// was found.
		String url = offerwall + "/offerWallApi.aspx?id=" + pID + "&cnt=" + cnt + "&type=json";
		if (gaid != null)
			url += "&did=" + gaid;
		return new JSONObject(readUrl(url));
	}
	
	
	//--------------------------------------------------------------------------
	// Get GAID
	//--------------------------------------------------------------------------
	private static String getGAID(Context c) {
		// Stays null if the lookup throws, so the request is then sent without did.
		String adId = null;
		try {
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(c);
			adId = adInfo.getId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return adId;
	}
	
	
	//--------------------------------------------------------------------------
	// Fetch Settings JSON
	//--------------------------------------------------------------------------
	private static JSONObject fetchSettingsJSON() throws Exception {
		return new JSONObject(readUrl(server + "/newage/panda.php"));
	}
	
	
	//--------------------------------------------------------------------------
	// Read URL
	//--------------------------------------------------------------------------
	public static String readUrl(String urlString) throws Exception {
		BufferedReader reader = null;
		try {
			URL url = new URL(urlString);
			reader = new BufferedReader(new InputStreamReader(url.openStream()));
			StringBuffer buffer = new StringBuffer();
			int read;
			char[] chars = new char[1024];
			while ((read = reader.read(chars)) != -1) {
				buffer.append(chars, 0, read);
			}
			return buffer.toString();
		} finally {
			if (reader != null)
				reader.close();
		}
	}

	
	//--------------------------------------------------------------------------
	// Get Bitmap from URL
	//--------------------------------------------------------------------------
	public static Bitmap getBitmapFromURL(String src) {
		// Returns null on an I/O error or when the data cannot be decoded. The call blocks on the
		// network, so it must not run on the main thread.
		Bitmap bitmap = null;
	    try {
	        URL url = new URL(src);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        bitmap = BitmapFactory.decodeStream(input);
	        input.close();
	        connection.disconnect();
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
	    return bitmap;
	}
	
	
	//----------------------------------------------------------------------------------------------
	// Scale bitmap
	//----------------------------------------------------------------------------------------------
	public static Bitmap scaleBitmap(Bitmap bitmap, int newHeight, Context context)
	{
		// newHeight is in density-independent units. For example, with density 2.0 and newHeight
		// 50, h = 100. A 300x150 bitmap then gets w = 100 * 300 / 150 = 200, keeping the aspect
		// ratio with integer truncation. A bitmap of height 0 makes the division throw.
		float densityMultiplier = context.getResources().getDisplayMetrics().density;
		int h = (int)(newHeight * densityMultiplier);
		int w = (h * bitmap.getWidth()) / bitmap.getHeight();
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}	
}
