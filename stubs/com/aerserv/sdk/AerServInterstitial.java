/*
 * Stand-in for the AerServ ad SDK's AerServInterstitial, which no registry here serves. show()
 * shows no ad: it only lets the app's code run.
 */
package com.aerserv.sdk;

public class AerServInterstitial {

	final AerServConfig config;

	public AerServInterstitial(AerServConfig config) {
		this.config = config;
	}

	public void show() {
	}
}
