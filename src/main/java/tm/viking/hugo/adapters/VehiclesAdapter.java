/*
 * Holds a copied list of Vehicle items. getCount adds one position for the add row, and
 * getItemViewType marks the position equal to the list size as that row. getItem returns null
 * there, so callers treat null as "add". Deleting takes two steps: the delete button fades in a
 * confirm button and arms the frame to cancel; confirming deletes the vehicle and reloads the
 * ad-hoc list.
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
import tm.viking.hugo.model.DataContext;
import tm.viking.hugo.model.Vehicle;

/**
 * Lists vehicles by plate and country, with an optional trailing "add" row at the position equal
 * to the list size. Deleting removes an ad-hoc vehicle from the local database.
 */
@SuppressWarnings("deprecation")
public class VehiclesAdapter extends SimpleAdapter {
	/**
	 * View type values must stay below getViewTypeCount, which is 2.
	 */
	public static final int K_TYPE_ADD = 0;
	public static final int K_TYPE_VEHICLE = 1;

	/**
	 * Platform short animation time, used to fade in the confirm button.
	 */
	private int shortAnimationDuration;
	private LayoutInflater inflater = null;
	private ArrayList<Vehicle> itemList = null;
	private Context context;
	private boolean addRow;
	private boolean deleteEnabled;

	public VehiclesAdapter(Context context, boolean addRow, boolean deleteEnabled) {
		// SimpleAdapter gets no data; every row comes from the overrides below.
		super(context, null, 0, null, null);

		this.context = context;
		this.addRow = addRow;
		this.deleteEnabled = deleteEnabled;

		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		itemList = new ArrayList<Vehicle>();

		shortAnimationDuration = this.context.getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	/**
	 * Replaces the contents with the array's items in order. A null array empties the list,
	 * leaving only the add row if it is enabled.
	 */
	public void setItemList(Vehicle[] vehicles) {
		if(itemList != null) {
			itemList.clear();
		}

		if(vehicles != null) {
			for(int i = 0; i < vehicles.length; ++i) {
				itemList.add(vehicles[i]);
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
		// With 3 vehicles and the add row, the count is 4, so positions 0 to 2 are vehicles and
		// position 3 is the add row.
		if(position == itemList.size()) {
			return K_TYPE_ADD;
		}
		return K_TYPE_VEHICLE;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null) {
			holder = new ViewHolder();

			int layout;
			// The type is fixed by position, so a recycled view always matches the layout it was
			// inflated with.
			switch(getItemViewType(pos))
			{
				case K_TYPE_ADD:	layout = R.layout.vehicle_add; break;
				default:			layout = R.layout.vehicle; break;
			}

			convertView = inflater.inflate(layout, null);

			// Add rows keep these fields in the holder but never write to them.
			holder.title = (TextView)convertView.findViewById(R.id.vehicle_title);
			holder.vehicle_country = (TextView)convertView.findViewById(R.id.vehicle_country);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		// Vehicle rows are rebound on every call, since a recycled view may hold another vehicle.
		if(getItemViewType(pos) == K_TYPE_VEHICLE) {
			Vehicle vehicle = itemList.get(pos);
			holder.title.setText(vehicle.getLicensePlateNumber());
			holder.vehicle_country.setText(vehicle.getCountry());

			final View frame = (View)convertView.findViewById(R.id.vehicle_frame);
			final ImageView button_delete_confirm = (ImageView)convertView.findViewById(R.id.delete_button_confirm);
			final ImageView button_delete = (ImageView)convertView.findViewById(R.id.delete_button);

			// A recycled row may still show the confirm step of the vehicle it held before.
			button_delete_confirm.setVisibility(View.GONE);
			// Also disarms the cancel tap that a recycled row may still carry.
			frame.setOnClickListener(null);
			frame.setClickable(false);

			button_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Starts fully transparent so the show call fades it in over
					// shortAnimationDuration.
					button_delete_confirm.setAlpha(0);
					button_delete_confirm.setVisibility(View.VISIBLE);
					GlobalConstants.show(button_delete_confirm, shortAnimationDuration);

					// While the confirm button is visible, a tap on the row frame hides it again
					// without deleting.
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
					// pos is the position this view was last bound to, captured when the listener
					// was set.
					Vehicle vehicle = itemList.get(pos);
					DataContext.getInstance(null).getDb().deleteVehicle(vehicle.getId());
					// Reloads ad-hoc vehicles, the list this adapter shows when deleting is
					// enabled.
					setItemList(DataContext.getInstance(null).getDb().getAdhocVehicles());
				}
			});

			// Hidden when deleting is disabled, so the confirm step cannot start.
			button_delete.setVisibility(deleteEnabled ? View.VISIBLE : View.GONE);
		}

		return convertView;
	}

	@Override
	public Vehicle getItem(int position) {
		// Positions at or past the list size, such as the add row, give null.
		if(position >= itemList.size()) {
			return null;
		}
		return itemList.get(position);
	}

	@Override
	public int getCount() {
		// Adds one to the list size when the add row is enabled.
		return itemList.size() + (addRow ? 1 : 0);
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
