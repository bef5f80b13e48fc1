package com.brinetia.mobileclient.appmain.applist;

/**
 * The promotion level and environment that the app list is filtered by; the footer that names them
 * shows only when footerEnabled is set.
 */
public class PromoFilter {

	private final String promoLevel;
	private final String environment;
	private final boolean footerEnabled;

	public PromoFilter(String promoLevel, String environment, boolean footerEnabled) {
		this.promoLevel = promoLevel;
		this.environment = environment;
		this.footerEnabled = footerEnabled;
	}

	public String getPromoLevel() {
		return promoLevel;
	}

	public String getEnvironment() {
		return environment;
	}

	public boolean isFooterEnabled() {
		return footerEnabled;
	}
}
