package idv.xunqun.navier.content;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the layout table: a panel layout, whose JSON names it and gives its kind
 * (2 is a navigation panel).
 */
public class LayoutItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public final long id;
	public final String layout;
	public final String name;
	public final int type;

	public LayoutItem(long id, String layout) throws JSONException {
		this.id = id;
		this.layout = layout;
		JSONObject json = new JSONObject(layout);
		name = json.optString("name");
		type = json.optInt("type");
	}
}
