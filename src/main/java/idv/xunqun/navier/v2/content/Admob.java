package idv.xunqun.navier.v2.content;

/**
 * The app's ad unit.
 */
public class Admob {

	public static final String MY_AD_UNIT_ID = "ad-unit-placeholder";
}
