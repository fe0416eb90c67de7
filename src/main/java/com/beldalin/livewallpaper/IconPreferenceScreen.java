package com.beldalin.livewallpaper;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * One app of the more-apps list: a title, a summary and an icon.
 */
public class IconPreferenceScreen extends Preference {

	public IconPreferenceScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
