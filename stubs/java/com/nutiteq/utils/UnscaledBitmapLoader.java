/* Stand-in for the Nutiteq 3D map SDK (a renderer): loads a bitmap at its own size. */
package com.nutiteq.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class UnscaledBitmapLoader {

	public static Bitmap decodeResource(Resources resources, int id) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		return BitmapFactory.decodeResource(resources, id, options);
	}
}
