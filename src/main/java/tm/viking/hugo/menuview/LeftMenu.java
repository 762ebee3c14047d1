/*
 * Fills the left menu's list from DataContext's categories and reacts to taps on it. The menu
 * registers itself as DataContext's contents listener and rebuilds the list each time that
 * listener reports; MenuHolder also calls refresh after a login.
 */
package tm.viking.hugo.menuview;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quatarex.hugo.R;

import tm.viking.hugo.ArticleActivity;
import tm.viking.hugo.adapters.CMSAdapter;
import tm.viking.hugo.model.Article;
import tm.viking.hugo.model.Category;
import tm.viking.hugo.model.DataContext;

/**
 * Left-hand slide menu with the contents' categories. Tapping a category opens or closes its
 * articles; tapping an article opens it.
 */
public class LeftMenu implements DataContext.InitListener {

	/**
	 * The hosting screen, used to reach DataContext and to start article screens.
	 */
	private MenuHolder holder;
	private CMSAdapter adapter;

	public LeftMenu(View leftView, MenuHolder holder) {
		this.holder = holder;

		adapter = new CMSAdapter(holder);
		ListView list = (ListView) leftView.findViewById(R.id.leftmenu_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object obj = adapter.getItem(position);
				if (obj instanceof Category) {
					// A category expands with its articles, looked up by the category's id at tap
					// time, so the list reflects DataContext's contents as they are then.
					adapter.openItem(position, DataContext.getInstance(LeftMenu.this.holder).getArticles(((Category) obj).getId()));
				} else if (obj instanceof Article) {
					Article article = (Article) obj;
					Intent intent = new Intent(LeftMenu.this.holder, ArticleActivity.class);
					intent.putExtra("title", article.getTitle());
					intent.putExtra("html", article.getText());
					intent.putExtra("id", article.getId());
					LeftMenu.this.holder.startActivity(intent);
				}
			}
		});

		// Contents arrive from the cache now and from the server later.
		DataContext.getInstance(holder).setContentsListener(this);
		refresh();
	}

	public void refresh() {
		adapter.close();
		adapter.setItemList(DataContext.getInstance(holder).getCategories());
	}

	@Override
	public void onInitComplete(int result) {
		// refresh touches the list's adapter, so it is posted to the UI thread; the result code is
		// not examined.
		holder.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				refresh();
			}
		});
	}
}
