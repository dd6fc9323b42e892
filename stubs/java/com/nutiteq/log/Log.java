/* Stand-in for the Nutiteq 3D map SDK (a renderer): its log. */
package com.nutiteq.log;

public class Log {

	public static void debug(String message) {
		android.util.Log.d("nutiteq", message);
	}
}
