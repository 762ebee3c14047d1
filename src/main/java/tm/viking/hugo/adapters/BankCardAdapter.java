/*
 * Lists bank cards and appends one extra add row after the last card, so getCount is the card
 * count plus one and the add row sits at position itemList.size(). Each card row has a two-step
 * delete. The delete button fades in a confirm button and arms a click on the row frame that
 * cancels the step. The confirm button deletes the card through the shared DataContext database
 * and reloads the list from it. deleteEnabled only decides whether the delete button is shown.
 */
package tm.viking.hugo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.quatarex.hugo.R;

import java.util.ArrayList;

import tm.viking.hugo.GlobalConstants;
import tm.viking.hugo.model.BankCard;
import tm.viking.hugo.model.DataContext;

@SuppressWarnings("deprecation")
public class BankCardAdapter extends SimpleAdapter {
    /**
     * View type ids returned by getItemViewType. getViewTypeCount returns 2, and the list view
     * needs type ids in the range 0 to count minus one, so these must stay 0 and 1.
     */
    public static final int K_TYPE_ADD = 0;
    public static final int K_TYPE_BANKCARD = 1;

    private int shortAnimationDuration;
    private LayoutInflater inflater = null;
    private ArrayList<BankCard> itemList = null;
    private Context context;
    private boolean deleteEnabled;

    public BankCardAdapter(Context context, boolean deleteEnabled) {
        super(context, null, 0, null, null);

        this.context = context;
        this.deleteEnabled = deleteEnabled;

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemList = new ArrayList<BankCard>();

        // Platform short animation duration in milliseconds, passed to GlobalConstants.show when
        // the confirm button appears.
        shortAnimationDuration = this.context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    public void setItemList(BankCard[] bankCards) {
        if(itemList != null) {
            itemList.clear();
        }

        if(bankCards != null) {
            for(int i = 0; i < bankCards.length; ++i) {
                itemList.add(bankCards[i]);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // With three cards, positions 0 to 2 are cards and position 3 is the add row.
        if(position == itemList.size()) {
            return K_TYPE_ADD;
        }
        return K_TYPE_BANKCARD;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            holder = new ViewHolder();

            int layout;
            switch(getItemViewType(pos))
            {
                case K_TYPE_ADD:    layout = R.layout.bankcard_add; break;
                default:            layout = R.layout.bankcard; break;
            }

            // The layout is picked by view type. The list view recycles rows only within one type,
            // so a card row is never rebound as the add row and the add row is never rebound as a
            // card.
            convertView = inflater.inflate(layout, null);

            // Holds null if the inflated layout has no bankcard_title view. It is read only for
            // card rows.
            holder.title = (TextView)convertView.findViewById(R.id.bankcard_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        if(getItemViewType(pos) == K_TYPE_ADD) {
        } else {
            BankCard card = itemList.get(pos);
            holder.title.setText(card.getCardName());

            final View frame = (View)convertView.findViewById(R.id.bankcard_frame);
            final ImageView button_delete_confirm = (ImageView)convertView.findViewById(R.id.delete_button_confirm);
            final ImageView button_delete = (ImageView)convertView.findViewById(R.id.delete_button);

            // A recycled row may still show the confirm step of the card it held before.
            button_delete_confirm.setVisibility(View.GONE);
            frame.setOnClickListener(null);
            frame.setClickable(false);

            // Listeners are installed again on every bind so they capture this row's views and the
            // position it now shows.
            button_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The alpha is set to zero before the button is made visible, so it appears
                    // transparent when it is handed to GlobalConstants.show.
                    button_delete_confirm.setAlpha(0);
                    button_delete_confirm.setVisibility(View.VISIBLE);
                    GlobalConstants.show(button_delete_confirm, shortAnimationDuration);

                    // While the confirm button is shown, a tap on the row frame hides it and
                    // removes this listener again.
                    frame.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            button_delete_confirm.setVisibility(View.GONE);
                            frame.setOnClickListener(null);
                            frame.setClickable(false);
                        }
                    });
                }
            });

            button_delete_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the card at the position captured when this row was last bound.
                    // setItemList then rebuilds the list from the database and notifies on its
                    // own, so the call after it sends a second notification.
                    BankCard card = itemList.get(pos);
                    DataContext.getInstance(null).getDb().deleteBankCard(card.getId());
                    setItemList(DataContext.getInstance(null).getDb().getBankCards());
                    notifyDataSetChanged();
                }
            });

            button_delete.setVisibility(deleteEnabled ? View.VISIBLE : View.GONE);
        }

        return convertView;
    }

    @Override
    public BankCard getItem(int position) {
        // The add row has no card, so any position at or past the card count returns null.
        if(position >= itemList.size()) {
            return null;
        }
        return itemList.get(position);
    }

    @Override
    public int getCount() {
        return itemList.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    static class ViewHolder {
        TextView title;
        TextView vehicle_country;
    }
}
