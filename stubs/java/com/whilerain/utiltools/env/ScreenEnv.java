/* Small replacement for the maker's utility library: the screen's size. */
package com.whilerain.utiltools.env;

import android.content.Context;

public class ScreenEnv {

	/** The screen's width in pixels. */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
