/*
 * Holds the data for one offered app: title, description, image URL and app URL. NewAge.showOffer
 * reads these fields to build the offer dialog and its icon.
 */
package com.pridatra.mediation;

public class App
{
	private String title;
	private String desc;
	private String urlImg;
	private String urlApp;
	
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	
	public String getDesc() { return desc; }
	public void setDesc(String desc) { this.desc = desc; }
	
	public String getUrlImg() { return urlImg; }
	public void setUrlImg(String urlImg) { this.urlImg = urlImg; }
	
	public String getUrlApp() { return urlApp; }
	public void setUrlApp(String urlApp) { this.urlApp = urlApp; }
}
