/*
 * Callbacks for when settings have loaded and for a loaded list of apps.
 */
package com.pridatra.mediation;

import java.util.List;

public interface IListener
{
	public void onSettingsLoaded();
	public void onAppsLoaded(List<App> list);
}
