/* Stand-in for a Google Mobile Ads request: it asks for nothing. */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
