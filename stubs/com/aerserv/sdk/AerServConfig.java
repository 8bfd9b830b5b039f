/*
 * Stand-in for the AerServ ad SDK's AerServConfig, which no registry here serves. It only holds
 * what the app configures the interstitial with; no ad service is reached.
 */
package com.aerserv.sdk;

import android.content.Context;

public class AerServConfig {

	final Context context;
	final String placement;

	public AerServConfig(Context context, String placement) {
		this.context = context;
		this.placement = placement;
	}
}
