/*
 * Drives a menu of categories in which one category at a time can be opened to show its articles
 * directly beneath it. While a category is open, list positions fall into three ranges: categories
 * up to and including the open one, then its articles, then the remaining categories shifted down
 * by the article count. getItemViewType, getView, getItem and getCount all apply the same split.
 * openItem toggles or moves the open category, and close collapses it; both notify the list. The
 * first article row gets a separate wedge layout.
 */
package tm.viking.hugo.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.quatarex.hugo.R;

import java.util.ArrayList;

import tm.viking.hugo.GlobalConstants;
import tm.viking.hugo.model.Article;
import tm.viking.hugo.model.Category;

@SuppressWarnings("deprecation")
public class CMSAdapter extends SimpleAdapter {
    private final static int K_TYPE_CATEGORY = 0;
    private final static int K_TYPE_ARTICLE = 1;
    private final static int K_TYPE_ARTICLE_WEDGE = 2;
    private Context context;

    private LayoutInflater inflater = null;
    private ArrayList<Category> itemList = null;
    private ArrayList<Article> articles = null;
    /**
     * List position of the open category, or -1 when none is open. Categories before it are not
     * shifted, so this position also equals its index in itemList.
     */
    private int selected = -1;

    public CMSAdapter(Context context) {
        super(context, null, 0, null, null);

        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        itemList = new ArrayList<Category>();
    }

    public void setItemList(ArrayList<Category> items) {
        if(itemList != null) {
            itemList.clear();
        }

        if(items != null) {
            itemList.addAll(items);
        }

        notifyDataSetChanged();
    }

    /**
     * The selected argument is a list position as shown, which includes the rows of any articles
     * currently open.
     */
    public void openItem(int selected, ArrayList<Article> articles) {
        if(this.selected == selected) {
            // Close open content
            close();
            return;
        }

        // Convert the list position to the real category index
        if(selected > this.selected &&
            this.articles != null) {
            selected -= this.articles.size();
        }

        close();

        // The category index stored here must be taken before close resets this.articles, since
        // the conversion above relies on the old article count.
        this.selected = selected;
        this.articles = articles;

        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Articles of the open category follow it in the list
        if(selected != -1 &&
                articles != null) {
            // Position selected + 1 is the first article and gets the wedge layout. An empty
            // article list produces no wedge row and no article rows.
            if(position == selected + 1 &&
                    articles.size() > 0) {
                return K_TYPE_ARTICLE_WEDGE;
            } else if(position > selected &&
                    position < selected + articles.size() + 1) {
                return K_TYPE_ARTICLE;
            }
        }
        return K_TYPE_CATEGORY;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            holder = new ViewHolder();

            int layout;
            switch(getItemViewType(position)) {
                case K_TYPE_ARTICLE:        layout = R.layout.leftmenu_article; break;
                case K_TYPE_ARTICLE_WEDGE:  layout = R.layout.leftmenu_article_wedge; break;
                default:                    layout = R.layout.leftmenu_category_item; break;
            }
            convertView = inflater.inflate(layout, null);

            holder.view = convertView.findViewById(R.id.leftmenu_item_root);
            holder.title = (TextView)convertView.findViewById(R.id.leftmenu_category_title);
            holder.separator = convertView.findViewById(R.id.leftmenu_category_separator);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Only the open category's row is highlighted, and recycled rows are reset to transparent.
        holder.view.setBackgroundColor(position == selected ? GlobalConstants.ORANGE : Color.TRANSPARENT);

        if(selected != -1 &&
                articles != null) {
            // Example: category 1 is open with 3 articles. Positions 0 and 1 are categories,
            // positions 2 to 4 are articles 0 to 2, and position 5 shows category 5 - 3 = 2.
            if(position <= selected) {
                // The open category hides its separator only when articles follow it.
                holder.separator.setVisibility(position == selected && articles.size() > 0 ?
                        View.INVISIBLE : View.VISIBLE);

                holder.title.setText(itemList.get(position).getTitle());
                // The open category shows its "on" icon; every other category shows its normal
                // icon.
                holder.title.setCompoundDrawablesWithIntrinsicBounds(
                        position == selected ? itemList.get(position).getIconOn() : itemList.get(position).getIcon(),
                        0, 0, 0);
            } else if(position < selected + articles.size() + 1) {
                holder.title.setText(articles.get(position - selected - 1).getTitle());
            } else {
                holder.separator.setVisibility(View.VISIBLE);

                holder.title.setText(itemList.get(position - articles.size()).getTitle());
                holder.title.setCompoundDrawablesWithIntrinsicBounds(
                        itemList.get(position - articles.size()).getIcon(),
                        0, 0, 0);
            }
        } else {
            holder.separator.setVisibility(View.VISIBLE);

            holder.title.setText(itemList.get(position).getTitle());
            holder.title.setCompoundDrawablesWithIntrinsicBounds(
                    itemList.get(position).getIcon(),
                    0, 0, 0);
        }

        return convertView;
    }

    @Override
    public Object getItem(int position) {
        if(selected != -1 && articles != null) {
            if(position <= selected) {
                return itemList.get(position);
            } else if(position < selected + articles.size() + 1) {
                return articles.get(position - selected - 1);
            } else {
                return itemList.get(position - articles.size());
            }
        }

        return itemList.get(position);
    }

    @Override
    public int getCount() {
        // Articles add rows only while a category is open.
        if(selected != -1 &&
                articles != null) {
            return itemList.size() + articles.size();
        }
        return itemList.size();
    }

    public boolean isOpen() {
        return selected != -1;
    }

    /**
     * close notifies the list itself, so openItem's call to close sends one notification before
     * openItem sends its own.
     */
    public void close() {
        selected = -1;
        articles = null;

        notifyDataSetChanged();
    }

    /**
     * Takes an index into the category list, not a list position, so no article offset is applied.
     */
    public Category getCategory(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    static class ViewHolder {
        View view;
        TextView title;
        View separator;
    }
}
