/*
 * Shows accounts parsed from a JSON array as one inflated account row each, and paints the row
 * whose account number matches the selected id in the highlight color. setItemList rebuilds the
 * backing list and notifies the list view. setSelected only stores the id, so the highlight moves
 * when the rows are next redrawn. The SimpleAdapter superclass is built with no data because
 * getCount, getItem and getView all read this adapter's own list.
 */
package tm.viking.hugo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.quatarex.hugo.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import tm.viking.hugo.GlobalConstants;
import tm.viking.hugo.model.Account;

@SuppressWarnings("deprecation")
public class AccountAdapter extends SimpleAdapter {
    private Context context;
    /**
     * Account number to highlight. getView compares it with each account's getAccountNumber, not
     * with a list position.
     */
    private long selected;

    private LayoutInflater inflater = null;
    private ArrayList<Account> itemList = null;

    public AccountAdapter(Context context) {
        super(context, null, 0, null, null);
        this.context = context;

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        itemList = new ArrayList<Account>();
    }

    public void setItemList(JSONArray array) {
        if(itemList != null) {
            itemList.clear();
        }

        if(array != null) {
            // An entry that fails to parse is logged and skipped, so the list can end up shorter
            // than the array and positions then stop matching array indexes.
            for(int i = 0; i < array.length(); ++i)
                try {
                    Account account = new Account(array.getJSONObject(i));
                    itemList.add(account);
                } catch(JSONException e) {
                    e.printStackTrace();
                }
        }

        notifyDataSetChanged();
    }

    /**
     * There is no notifyDataSetChanged here, so the caller must trigger a redraw for the highlight
     * to move.
     */
    public void setSelected(long id) {
        selected = id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row carries its ViewHolder in its tag, so the child views are looked up only
        // once per inflated row.
        if(convertView == null)
        {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.account, null);

            holder.frame = convertView.findViewById(R.id.account_frame);
            holder.number = (TextView)convertView.findViewById(R.id.account_number);
            holder.balance = (TextView)convertView.findViewById(R.id.account_balance);
            holder.currency = (TextView)convertView.findViewById(R.id.account_currency);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        Account account = getItem(position);

        if(account.getAccountNumber() == selected) {
            holder.frame.setBackgroundColor(GlobalConstants.ORANGE);
        } else {
            // Fully transparent color. It clears a highlight that a recycled row may still show
            // from the account it held before.
            holder.frame.setBackgroundColor(0x00FFFFFF);
        }

        holder.number.setText(String.valueOf(account.getAccountNumber()));
        holder.balance.setText(String.valueOf(account.getBalance()));
        holder.currency.setText(itemList.get(position).getCurrency());

        return convertView;
    }

    @Override
    public Account getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    static class ViewHolder {
        View frame;
        TextView number;
        TextView balance;
        TextView currency;
    }
}
