package com.beldalin.livewallpaper;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.widget.ListView;

import com.pridatra.mediation.NewAge;
import com.pridatra.mediation.Util;
import com.beldalin.livewallpaper.asteroid.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.settings);
		// This is paired with the unregister in onDestroy so callbacks stop once the activity is
		// gone. onSharedPreferenceChanged is empty, so the registration has no visible effect for
		// now.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
		// This must come after addPreferencesFromResource, because onPostExecute looks up
		// "targetCategory" in the inflated XML.
		new FetchAppsListTask().execute();
		
		NewAge.startInSettings(this);
	}
	
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	

	@Override
	protected void onDestroy() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
	}
	
	
	/**
	 * Reads the whole response body as text in chunks of up to 1024 chars, using the platform
	 * default charset. The reader is closed in finally even when reading throws, and any exception
	 * goes to the caller.
	 */
	private static String readUrl(String urlString) throws Exception {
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
	
	
	/**
	 * Expects a top-level object holding an "apps" array. Malformed JSON or a missing key throws,
	 * and FetchAppsListTask turns that into a null result.
	 */
	private JSONArray fetchAppsList() throws Exception
	{
		String url = Util.server + "/api/apps.php";
		JSONObject json = new JSONObject(readUrl(url));
		return json.getJSONArray("apps");
	}
	
	
	/**
	 * Downloads off the UI thread and sets the icon on it. Child i of the ListView shows adapter
	 * position getFirstVisiblePosition() + i, so the loop only redraws the row showing item while
	 * it is on screen.
	 */
	public void setImageAsync(final IconPreferenceScreen item, final String imageUrl)
	{
		AsyncTask <String, Integer, Drawable> task = new AsyncTask <String, Integer, Drawable>(){
		    @Override
		    protected void onPreExecute() {
		    }

		    @Override
		    protected Drawable doInBackground(String... params) {
		        return loadFromInternet(imageUrl);
		    }

		    @Override
		    @SuppressLint("NewApi")
			protected void onPostExecute(Drawable result) {
		        // A null result means the download failed, so the item keeps its current icon.
		        if(result != null) {
		            item.setIcon(result);
		            ListView lv = getListView();
		            for(int i =0; i < lv.getChildCount(); i++)
		            {
		                if(lv.getItemAtPosition(lv.getFirstVisiblePosition() + i).equals(item))
		                   lv.getChildAt(i).invalidate();
		            }
		        }
		    }
		};

		task.execute();
	}
	
	/**
	 * Returns null on a malformed URL or an I/O error; onPostExecute in setImageAsync checks for
	 * that.
	 */
	private Drawable loadFromInternet(String url)
	{
	    try {
	        InputStream stream = (InputStream)new URL(url).getContent();
	        Bitmap bitmap = BitmapFactory.decodeStream(stream);
	        stream.close();

	        return new BitmapDrawable(getResources(), bitmap);
	    } catch (MalformedURLException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }

	    return null;
	}
	
	private class FetchAppsListTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			try
			{
				return fetchAppsList();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			// A null result tells onPostExecute to add no entries.
			return null;
		}
		
		// The list is built on the UI thread
		@Override
		protected void onPostExecute(Object result) {
			PreferenceCategory targetCategory = (PreferenceCategory) findPreference("targetCategory");
			
			try
			{
				// A JSON error partway through stops the loop, and the entries added before it
				// stay in the category.
				JSONArray arr = (JSONArray) result;
				if (arr != null)
				{
					for (int i=0; i < arr.length(); i++)
					{
						IconPreferenceScreen item = new IconPreferenceScreen(Settings.this.getApplicationContext(), null);
						
						// Each element wraps its fields in an "app" object. For example,
						// {"app":{"id":"7",...}} gives the icon URL server + "/images/7.png".
						JSONObject json = arr.getJSONObject(i).getJSONObject("app");
						item.setTitle(json.getString("title"));
						item.setSummary(json.getString("desc"));
						
						String id = json.getString("id");
						setImageAsync(item, Util.server + "/images/" + id + ".png");
						
						// Each entry's listener captures its own package name, so every row opens
						// its own store page.
						final String packageName = json.getString("package");
						item.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {
								Intent i = new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=" + packageName));
								startActivity(i);
								return true;
							}
						});
						
						targetCategory.addPreference(item);
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
