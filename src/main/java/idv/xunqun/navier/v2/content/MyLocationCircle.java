/*
 * Draws the accuracy radius of a location fix as a closed ring of line segments on a given
 * geometry layer, and shows or hides it. setLocation rebuilds the ring in projected map units
 * around the fix and then re-applies the last visibility. A caller may call setVisible before any
 * fix arrives: the line is added only once a ring exists.
 */
package idv.xunqun.navier.v2.content;

import android.location.Location;

import com.nutiteq.components.MapPos;
import com.nutiteq.geometry.Line;
import com.nutiteq.projections.Projection;
import com.nutiteq.style.LineStyle;
import com.nutiteq.style.StyleSet;
import com.nutiteq.vectorlayers.GeometryLayer;

import java.util.ArrayList;
import java.util.List;

/**
 * The accuracy of the current fix, drawn as a circle around it on a layer of its own.
 */
public class MyLocationCircle {

	/**
	 * Number of segments per ring. The loop makes POINTS + 1 points, so the last point repeats the
	 * first and the ring closes.
	 */
	private static final int POINTS = 36;

	private final GeometryLayer mLayer;
	private final StyleSet<LineStyle> mStyle = new StyleSet<LineStyle>();
	private Line mCircle;
	private boolean mVisible;

	public MyLocationCircle(GeometryLayer layer) {
		mLayer = layer;
		mStyle.setZoomStyle(0, LineStyle.builder().setWidth(0.05f).setColor(0xFF3366FF).build());
	}

	public void setLocation(Projection projection, Location location) {
		MapPos centre = projection.fromWgs84(location.getLongitude(), location.getLatitude());
		// Mercator stretches a length on the ground by 1 / cos(latitude).
		double radius = location.getAccuracy() / Math.cos(Math.toRadians(location.getLatitude()));
		List<MapPos> ring = new ArrayList<MapPos>();
		for (int i = 0; i <= POINTS; i++) {
			double angle = 2 * Math.PI * i / POINTS;
			ring.add(new MapPos(centre.x + radius * Math.cos(angle), centre.y + radius
					* Math.sin(angle)));
		}
		// The old ring comes off first so that at most one circle is on the layer; setVisible then
		// adds the new one only when it should show.
		mLayer.remove(mCircle);
		mCircle = new Line(ring, null, mStyle, null);
		setVisible(mVisible);
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
		mLayer.remove(mCircle);
		if (visible && mCircle != null)
			mLayer.add(mCircle);
	}
}
