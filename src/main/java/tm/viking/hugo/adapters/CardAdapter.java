/*
 * Shows tickets below two fixed header rows, choosing each row's layout from connectivity and from
 * the ticket's state and validity end. Tickets come from the local database, or from a background
 * thread when an account id is stored and the device is online. That thread fetches purchases over
 * the network, merges them into the local tickets and posts the result back through a Handler.
 * Deleting a ticket asks for confirmation, removes it from the local database and reloads the list
 * from there. Every row reads its texts from the Values held by the shared DataContext, and
 * binding stops early while those are absent.
 */
package tm.viking.hugo.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.quatarex.hugo.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import tm.viking.hugo.PrefManager;
import tm.viking.hugo.commands.GetPurchasesCommand;
import tm.viking.hugo.db.LocalDbAdapter;
import tm.viking.hugo.model.DataContext;
import tm.viking.hugo.model.Ticket;
import tm.viking.hugo.model.Values;
import tm.viking.hugo.net.CommandResult;

/**
 * Ticket list. Position 0 is the info row and position 1 is the buy row, or the no-network row
 * when offline. Tickets start at position 2. The two fixed rows are counted only when DataContext
 * held Values at the last notification, since a background thread sets them.
 */
@SuppressWarnings("deprecation")
public class CardAdapter extends SimpleAdapter {
    /**
     * View type ids. getViewTypeCount returns 6, so these must cover exactly 0 to 5.
     */
    public static final int K_TYPE_INFO = 0;
    public static final int K_TYPE_BUY = 1;
    public static final int K_TYPE_NONET = 2;
    public static final int K_TYPE_TICKET_VALID = 3;
    public static final int K_TYPE_TICKET_INVALID = 4;
    public static final int K_TYPE_TICKET_INPROGRESS = 5;

    private Context context = null;
    private LayoutInflater inflater = null;
    private ArrayList<Ticket> itemList = null;
    /**
     * Snapshot that is refreshed in notifyDataSetChanged. getCount reads this field rather than
     * DataContext, so the row count stays fixed between notifications.
     */
    private boolean hasValues = DataContext.getInstance(null).getValues() != null;

    /**
     * Bound to the Looper of the thread that constructs the adapter. Runnables posted from
     * GetPurchasesCommandThread run on that thread.
     */
    private Handler handler = new Handler();

    public CardAdapter(Context context) {
        super(context, null, 0, null, null);
        this.context = context;

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        itemList = new ArrayList<Ticket>();
    }

    public void setItemList(ArrayList<Ticket> items) {
        if(itemList != null) {
            itemList.clear();
        }

        if(items != null) {
            itemList.addAll(items);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 6;
    }

    @Override
    public int getItemViewType(int position) {
        if(position == 0) {
            return K_TYPE_INFO;
        } else if(position == 1) {
            // Connectivity is checked on every call, so the buy row can turn into the no-network
            // row on the next redraw.
            return isOnline() ? K_TYPE_BUY : K_TYPE_NONET;
        } else {
            Ticket ticket = getItem(position);
            // An INPROGRESS state takes precedence over the date. Otherwise a ticket whose
            // validity end is after the current time counts as valid.
            if(ticket.getState() != null &&
                    ticket.getState().equals("INPROGRESS")) {
                return K_TYPE_TICKET_INPROGRESS;
            }
            return ticket.getValidityEnd().after(new Date()) ?
                    K_TYPE_TICKET_VALID :
                    K_TYPE_TICKET_INVALID;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            holder = new ViewHolder();

            int layout;
            switch(getItemViewType(position)) {
                case K_TYPE_INFO:                   layout = R.layout.ticket_info; break;
                case K_TYPE_BUY:                    layout = R.layout.ticket_buy; break;
                case K_TYPE_NONET:                  layout = R.layout.ticket_nonet; break;
                case K_TYPE_TICKET_VALID:           layout = R.layout.ticket_valid; break;
                case K_TYPE_TICKET_INVALID:         layout = R.layout.ticket_invalid; break;
                case K_TYPE_TICKET_INPROGRESS:
                // Any id not listed falls through to the in-progress layout.
                default:                            layout = R.layout.ticket_inprogress; break;
            }
            convertView = inflater.inflate(layout, null);

            // Fixed-row layouts may lack these ticket views, which leaves those holder fields
            // null. They are used only for ticket types.
            holder.title = (TextView)convertView.findViewById(R.id.ticket_title);
            holder.validity = (TextView)convertView.findViewById(R.id.ticket_validity);
            holder.licensePlate = (TextView)convertView.findViewById(R.id.ticket_license_plate);
            holder.price = (TextView)convertView.findViewById(R.id.ticket_price);
            holder.from = (TextView)convertView.findViewById(R.id.ticket_from);
            holder.to = (TextView)convertView.findViewById(R.id.ticket_to);
            holder.transaction = (TextView)convertView.findViewById(R.id.ticket_transaction);
            holder.delete = convertView.findViewById(R.id.ticket_delete);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        Values values = DataContext.getInstance(null).getValues();
        // A row inflated before Values exist is returned without any text set.
        if(values == null) {
            return convertView;
        }

        switch(getItemViewType(position)) {
            case K_TYPE_INFO:
                holder.title.setText(values.getInfoItemTitle());
                break;
            case K_TYPE_BUY:
                holder.title.setText(values.getBuyItemTitle());
                break;
            case K_TYPE_NONET:
                holder.title.setText(values.getNoNetItemTitle());
                break;
            case K_TYPE_TICKET_VALID:
            case K_TYPE_TICKET_INPROGRESS:
            case K_TYPE_TICKET_INVALID:
                Ticket ticket = getItem(position);

                // The pattern gives the year, the abbreviated month name and the day, using the
                // default locale.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy MMM d", java.util.Locale.getDefault());
                holder.validity.setText(sdf.format(ticket.getValidityEnd()));
                holder.licensePlate.setText(ticket.getLicensePlateNumber());
                holder.from.setText(ticket.getRouteFrom());
                holder.to.setText(ticket.getRouteTo());

                // The price is formatted as a whole number with Hungarian locale grouping,
                // whatever the device locale is.
                NumberFormat numberFormat = NumberFormat.getIntegerInstance(new Locale("hu", "HU"));
                holder.price.setText(numberFormat.format(ticket.getTicketPrice()));
                holder.transaction.setText(ticket.getRoadTollId());
                // The dialog deletes by ticket id rather than by position, so a list change before
                // confirmation cannot hit another ticket.
                final long id = ticket.getId();

                // The delete control is shown only when no positive account id is stored in the
                // preferences.
                holder.delete.setVisibility(PrefManager.getInstance(context).getLong("account") > 0 ?
                    View.GONE :
                    View.VISIBLE);

                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(
                                context);

                        dialog.setMessage(context.getString(R.string.main_ticket_delete));

                        dialog.setNegativeButton(android.R.string.no, null);

                        dialog.setPositiveButton(android.R.string.yes, new AlertDialog.OnClickListener() {

                            public void onClick(DialogInterface dialogInterface, int which) {
                                LocalDbAdapter localDbAdapter = DataContext.getInstance(null).getDb();
                                localDbAdapter.deleteTicket(id);

                                // Reload the ticket list from the local database
                                setItemList(localDbAdapter.getLastTickets());
                            }

                        });

                        dialog.create().show();
                    }
                });

                break;
        }

        return convertView;
    }

    @Override
    public Ticket getItem(int position) {
        // Fixed rows have no ticket, so positions 0 and 1 return null. Ticket positions start at 2
        // and map to itemList.get(position - 2).
        if(position < 2) {
            return null;
        }

        return itemList.get(position - 2);
    }

    @Override
    public int getCount() {
        return itemList.size() + (hasValues ? 2 : 0);
    }

    @Override
    public void notifyDataSetChanged() {
        // hasValues is refreshed before the superclass notifies, so getCount matches what getView
        // will bind.
        hasValues = DataContext.getInstance(null).getValues() != null;
        super.notifyDataSetChanged();
    }

    protected boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, and that counts as offline.
        return info != null && info.isConnected();
    }

    public void refresh() {
        // If an account id is stored in the preferences and the device is online,
        // retrieve the ticket list from the network, else from the local database
        if(PrefManager.getInstance(context).getLong("account") > 0 &&
                isOnline()) {
            // On the network path the list is replaced later on the handler's thread. On the local
            // path it is replaced at once.
            GetPurchasesCommandThread th = new GetPurchasesCommandThread();
            th.start();
        } else {
            setItemList(DataContext.getInstance(null).getDb().getLastTickets());
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    static class ViewHolder {
        TextView title;
        TextView validity;
        TextView licensePlate;
        TextView price;
        TextView from;
        TextView to;
        TextView transaction;
        View delete;
    }

    private class GetPurchasesCommandThread extends Thread implements CommandResult<String>
    {
        @Override
        public void run() {
            long accountNumber = PrefManager.getInstance(context).getLong("account");
            Calendar cal = Calendar.getInstance();
            final Date to = cal.getTime();
            // The calendar is moved back 50 days after the end date was taken, so the fetch covers
            // the last 50 days up to now.
            cal.add(Calendar.DATE, -50);
            final Date from = cal.getTime();

            GetPurchasesCommand cmd = new GetPurchasesCommand(DataContext.getInstance(null)
                    .getUser(),
                    accountNumber,
                    from,
                    to,
                    null,
                    context.getString(R.string.language));

            // The reply comes back through onParsedResultReceived or onParsedResultFailed.
            cmd.registerCommandResultReceiver(this);

            try {
                cmd.execute();
            } catch(Exception e) {
                // If execute throws, the exception is printed and the list is left unchanged.
                e.printStackTrace();
            }
        }

        @Override
        public void onParsedResultReceived(String result, int responseCode) {
            Log.e("GetPurchases Received", result);
            try {
                JSONObject jsonReply = new JSONObject(result);

                // A reply with an "error" key shows that message in a dialog. The dialog is posted
                // to the handler so it is built on the adapter's thread.
                if(jsonReply.has("error")) {
                    final String error = jsonReply.getString("error");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage(error);
                            builder.setPositiveButton(R.string.station_error_ok, null);
                            builder.show();
                        }
                    });
                } else {
                    JSONObject jsonResult = jsonReply.getJSONObject("result");
                    JSONArray jsonList = jsonResult.getJSONArray("roadTollTicket");

                    // Local tickets come first. A network ticket is appended only when no ticket
                    // already in the list has the same road toll id, so duplicates keep the local
                    // copy. Example: local A, B and network B, C give A, B, C.
                    final ArrayList<Ticket> ticketList = new ArrayList<Ticket>(DataContext.getInstance(null).getDb().getLastTickets());

                    for(int i = 0; i < jsonList.length(); ++i) {
                        Ticket ticket = new Ticket(jsonList.getJSONObject(i));
                        boolean found = false;
                        for(int j = 0; j < ticketList.size(); ++j) {
                            if(ticketList.get(j).getRoadTollId().contentEquals(ticket.getRoadTollId())) {
                                found = true;
                                break;
                            }
                        }

                        if(!found) {
                            ticketList.add(ticket);
                        }
                    }

                    // setItemList changes adapter state and notifies the list, so it is posted to
                    // the handler's thread instead of running on this one.
                    handler.post(new Runnable() {
                        public void run() {
                            setItemList(ticketList);
                        }
                    });
                }
            } catch (Exception e) {
                // A reply that fails to parse is printed and leaves the current list in place.
                e.printStackTrace();
            }
        }

        /**
         * A failed command leaves the list as it is.
         */
        @Override
        public void onParsedResultFailed(String result) {
        }
    }
}
