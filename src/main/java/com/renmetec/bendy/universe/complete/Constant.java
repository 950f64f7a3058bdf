/*
 * Holds fixed values shared by the screens: article titles and asset URLs in two eight-entry
 * arrays, so index i of one lines up with index i of the other, plus share defaults and the asset
 * that AboutUS loads.
 */
package com.renmetec.bendy.universe.complete;

public class Constant 
{
	// E-mail address
	public static final String EMAIL = "";
	
	// Titles of all articles
	public static final String[] ARTICLE_TITLES = 
	{
		"Walktrough Bendy 1",
		"Walktrough Bendy 2",
		"Walktrough Bendy 3",
		"Walktrough Bendy 4",
		"Walktrough Bendy 5",
		"Walktrough Bendy 6",
		"Walktrough Bendy 7",
		"Walktrough Bendy 8"
	};
	
	// Urls of all articles
	public static final String[] ARTICLE_URLS =   
	{
		"file:///android_asset/guide01.html",
		"file:///android_asset/guide02.html",
		"file:///android_asset/guide03.html",
		"file:///android_asset/guide04.html",
		"file:///android_asset/guide05.html",
		"file:///android_asset/guide06.html",
		"file:///android_asset/guide07.html",
		"file:///android_asset/guide08.html",
	};
		
	
	// Details to share
	public static final String URL_SHARE="";
	/**
	 * Articles builds its share fields from its own variables, not from these.
	 */
	public static final String IMG_SHARE="";
	
	// Url of the about page
	public static final String ABOUT = "file:///android_asset/about.txt";
}
