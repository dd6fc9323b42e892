package idv.xunqun.navier;

import android.content.Context;

/**
 * Which edition of the app this build is.
 */
public class Version {

	/** This build is the lite edition: it shows ads. */
	public static boolean isLite(Context context) {
		return true;
	}
}
