/*
 * Shows a list of string pairs, with the first value as the code and the second as the country,
 * and marks one selected position with a visible indicator. The list passed to the constructor is
 * used directly as the backing list. setSelected redraws the list so the indicator moves.
 */
package tm.viking.hugo.adapters;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.quatarex.hugo.R;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class CountryCodesAdapter extends SimpleAdapter {
    private Context context;

    private LayoutInflater inflater = null;
    private ArrayList<Pair<String, String>> itemList = null;
    /**
     * Position of the marked row. The starting value -1 matches no row, so nothing is marked at
     * first.
     */
    private int selected = -1;

    public CountryCodesAdapter(Context context, ArrayList<Pair<String, String>> items) {
        super(context, null, 0, null, null);

        this.context = context;

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The caller's list is kept by reference and must not be null, since getCount calls size
        // on it.
        itemList = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.edit_spinner_item, null);

            holder.country = (TextView)convertView.findViewById(R.id.edit_spinner_item_country);
            holder.code = (TextView)convertView.findViewById(R.id.edit_spinner_item_code);
            holder.selected = convertView.findViewById(R.id.edit_spinner_item_selected);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.country.setText(itemList.get(position).second);
        holder.code.setText(itemList.get(position).first);
        // INVISIBLE rather than GONE keeps the indicator's space in the row layout when the row is
        // not selected.
        holder.selected.setVisibility(position == selected ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }

    @Override
    public Pair<String, String> getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    /**
     * There is no range check; a position outside the list simply marks no row.
     */
    public void setSelected(int selected) {
        this.selected = selected;
        notifyDataSetChanged();
    }

    public int getSelected() {
        return selected;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    static class ViewHolder {
        TextView country;
        TextView code;
        View selected;
    }
}
