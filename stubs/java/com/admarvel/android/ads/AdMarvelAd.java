/*
 * Stand-in for the AdMarvel SDK, the host that loads ad network adapters by class name: the
 * members its adapters and their listeners call, and AdMarvelHost, which does the host's part
 * (load an adapter, read the ad XML, request banners and interstitials, display, clean up).
 */
package com.admarvel.android.ads;

public class AdMarvelAd {
	public enum AdType { SDKCALL, ERROR }

	private AdType adType = AdType.SDKCALL;
	private String pubId;
	private int errorCode;
	private String errorReason;
	private String creativeType;
	private boolean test;

	public AdType getAdType() {
		return adType;
	}

	public void setAdType(AdType adType) {
		this.adType = adType;
	}

	public String getPubId() {
		return pubId;
	}

	public void setPubId(String pubId) {
		this.pubId = pubId;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorReason(String errorReason) {
		this.errorReason = errorReason;
	}

	public String getCreativeType() {
		return creativeType;
	}

	public void setCreativeType(String creativeType) {
		this.creativeType = creativeType;
	}

	public boolean isTest() {
		return test;
	}

	public void setTest(boolean test) {
		this.test = test;
	}
}
