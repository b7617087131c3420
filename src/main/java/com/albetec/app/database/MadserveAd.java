/*
 * Plain holder for an ad's url and its clickUrl.
 */
package com.albetec.app.database;

public class MadserveAd {
	
	public String url, clickUrl;

}
