/*
 * Category with an id, a title and two drawable resource ids, icon and icon_on, that the menu
 * passes in.
 */
package tm.viking.hugo.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Category {

	private long id;
	private String title;
	private int icon;
	private int icon_on;

	/**
	 * Categories parsed from JSON get no icons: both ids are 0.
	 */
	public Category(JSONObject jsonObject) throws JSONException {
		if (jsonObject != null) {
			this.id = jsonObject.getLong("id");
			this.title = jsonObject.getString("title");
			this.icon = 0;
			this.icon_on = 0;
		}
	}

	public Category(long id, String title, int icon, int icon_on) {
		this.id = id;
		this.title = title;
		this.icon = icon;
		this.icon_on = icon_on;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}

	public int getIconOn() {
		return icon_on;
	}

}
