/* Stand-in for the old AdMob banner sizes. */
package com.google.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize();
}
