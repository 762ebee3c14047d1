/*
 * Parses a content bundle from JSON: version, media root, language and a data section of
 * categories and articles. It offers lookups, including the articles of one category sorted by
 * their order string. Both lists live in the inner Data holder, which exists only when the data
 * section carries both keys.
 */
package tm.viking.hugo.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contents {

	private long version;
	private String media_root;
	private String language;
	private Data data;
	
	public Contents(JSONObject jsonObject) throws JSONException {
		if (jsonObject != null) {
			this.version = jsonObject.getLong("version");
			this.media_root = jsonObject.getString("media_root");
			this.language = jsonObject.getString("language");
			
			JSONObject jsonData = jsonObject.getJSONObject("data");
			// Data is created only when both "categories" and "articles" are present. Otherwise it
			// stays null and the getters below return null.
			if (jsonData != null && jsonData.has("categories") && jsonData.has("articles")) {
				data = new Data();
				
				JSONArray categories = jsonData.getJSONArray("categories");
				data.categories = new ArrayList<Category>();
				for (int i = 0; i < categories.length(); i++) {
					JSONObject json = categories.getJSONObject(i);
					data.categories.add(new Category(json));
				}
				
				JSONArray articles = jsonData.getJSONArray("articles");
				data.articles = new ArrayList<Article>();
				for (int i = 0; i < articles.length(); i++) {
					JSONObject json = articles.getJSONObject(i);
					data.articles.add(new Article(json));
				}
			}
		}
	}

	public long getVersion() {
		return version;
	}
	
	public String getMediaRoot() {
		return media_root;
	}
	
	public String getLanguage() {
		return language;
	}
	
	/**
	 * True when no data section was parsed.
	 */
	public boolean isDataEmpty() {
		if (data == null) {
			return true;
		}
		
		return data.categories == null;
	}
	
	public ArrayList<Category> getCategories() {
		if (data == null) {
			return null;
		}
		
		return data.categories;
	}
	
	public ArrayList<Article> getArticles() {
		if (data == null) {
			return null;
		}
		
		return data.articles;
	}
	
	/**
	 * Builds a new filtered list by category id and sorts it, leaving the order of the full list
	 * unchanged.
	 */
	public ArrayList<Article> getArticles(long categoryId) {
		ArrayList<Article> all = getArticles();
		if (all == null) {
			return null;
		}
		
		ArrayList<Article> temp = new ArrayList<Article>();
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i).getCategoryId() == categoryId) {
				temp.add(all.get(i));
			}
		}
		Collections.sort(temp, new ArticleComparator());
		return temp;
	}
	
	public class ArticleComparator implements Comparator<Article> {

		@Override
		public int compare(Article lhs, Article rhs) {
			// Orders by plain string comparison, so an order of "10" sorts before "2".
			return lhs.getOrder().compareTo(rhs.getOrder());
		}
	}
	
	public class Data {
		
		private ArrayList<Category> categories;
		private ArrayList<Article> articles;
		
	}

}
