/*
 * Content article model, either parsed from JSON or built in code with only a title, text and
 * category id.
 */
package tm.viking.hugo.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Article {

	private long id;
	private long category_id;
	private String title;
	private String text;
	private String order;
	
	public Article(JSONObject jsonObject) throws JSONException {
		if (jsonObject != null) {
			this.id = jsonObject.getLong("id");
			this.category_id = jsonObject.getLong("category_id");
			this.title = jsonObject.getString("title");
			// Text is optional and stays null when the key is absent; every other key is required.
			this.text = jsonObject.has("text") ? jsonObject.getString("text") : null;
			this.order = jsonObject.getString("order");
		}
	}
	
	/**
	 * Leaves id at 0 and order null.
	 */
	public Article(String title, String text, long category_id) {
		this.title = title;
		this.text = text;
		this.category_id = category_id;
	}
	
	public long getId() {
		return id;
	}
	
	public long getCategoryId() {
		return category_id;
	}
	               
	public String getTitle() {
		return title;
	}
	
	public String getText() {
		return text;
	}
	
	public String getOrder() {
		return order;
	}
}
