/*
 * Lists the stations of one Route in order, numbered from 1, followed by an add row, and lets the
 * user delete a station in two steps. Every call reads the route's station list directly, so a
 * removal in the delete handler shows once notifyDataSetChanged runs. Tapping delete reveals a
 * confirm icon and arms the frame so that tapping the frame hides the icon again. Tapping the
 * confirm icon removes the station from the database and from the list.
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

import tm.viking.hugo.GlobalConstants;
import tm.viking.hugo.model.DataContext;
import tm.viking.hugo.model.Route;
import tm.viking.hugo.model.Station;

public class RouteAdapter extends SimpleAdapter
{
    public static final int K_TYPE_STATION = 1;
    public static final int K_TYPE_ADD = 0;
    
    private LayoutInflater inflater = null;
    
    private Route route;
    
    private int shortAnimationDuration;
    
    public RouteAdapter(Context context, Route r)
    {
        super(context, null, 0, null, null);
        
        this.route = r;
        
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // The platform's short animation time, passed along when the confirm icon is shown.
        shortAnimationDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }
    
    @Override
    public int getViewTypeCount()
    {
        return 2;
    }
    
    @Override
    public int getItemViewType(int position)
    {
        // Positions before the station count are stations. The position equal to the count is the
        // add row.
        if (position < route.getStations().size())
        {
            return K_TYPE_STATION;
        }
        else
        {
            return K_TYPE_ADD;
        }
    }
    
    @Override  
    public View getView(final int position, View convertView, ViewGroup parent)
    {  
      final ViewHolder holder;
      
      if (convertView == null)
      {  
        holder = new ViewHolder();
    
        int layoutId = R.layout.station_add;
        
        if (getItemViewType(position) != K_TYPE_ADD)
        {
            layoutId = R.layout.station;
        }
        
        convertView = inflater.inflate(layoutId, null);
        
        holder.nr = (TextView) convertView.findViewById(R.id.station_nr);
        holder.title = (TextView)convertView.findViewById(R.id.station_title);
        holder.delete = (ImageView)convertView.findViewById(R.id.station_delete);
    
        convertView.setTag(holder);
      }
      else
      {
        holder = (ViewHolder)convertView.getTag();
      }
      
      if (getItemViewType(position) != K_TYPE_ADD)
      {
          final Station item = getItem(position);
          
          holder.title.setText(item.getText());
          holder.nr.setText(String.valueOf(position + 1));
          
          final View frame = convertView.findViewById(R.id.station_frame);
          final ImageView deleteConfirm = (ImageView)convertView.findViewById(R.id.station_delete_confirm);
          
          // Initially hidden, also in a recycled row that showed the confirm step of another station
          deleteConfirm.setAlpha(0f);
          deleteConfirm.setVisibility(View.GONE);
          frame.setOnClickListener(null);
          // setOnClickListener makes a view clickable, and clearing the listener does not undo
          // that. Clickable is therefore reset by hand, both here and in the frame handler.
          frame.setClickable(false);
          
          holder.delete.setOnClickListener(new View.OnClickListener()
          {
              public void onClick(View v)
              {
                  GlobalConstants.show(deleteConfirm, shortAnimationDuration);
                  
                  frame.setOnClickListener(new View.OnClickListener()
                  {
                    public void onClick(View v)
                    {
                        deleteConfirm.setVisibility(View.GONE);

                        frame.setOnClickListener(null);
                        frame.setClickable(false);
                    }
                });
              }
          });
          
          deleteConfirm.setOnClickListener(new View.OnClickListener()
          {
              public void onClick(View v)
              {
                  // position is the one captured when this row was bound. After each delete the
                  // list is refreshed, so the rows are bound again with their new positions.
                  Station delItem = getItem(position);
                  
                  // The database record is removed first, then the same Station object is removed
                  // from the in-memory list.
                  DataContext.getInstance(null).getDb().deleteStation(route.getId(), delItem.getId());
                  
                  route.getStations().remove(delItem);
                  
                  RouteAdapter.this.notifyDataSetChanged();
              }
          });
      }
      
      return convertView;
    }  
    
    @Override
    public Station getItem(int position)
    {
        Station station;
        
        // The add row has no station. A position past the list size would throw from get.
        if (position == route.getStations().size())
        {
            station = null;
        }
        else
        {
            station = route.getStations().get(position);
        }
        
        return station;
    }
    
    @Override
    public int getCount()
    {
        // At most six rows. For example, 3 stations give 4 rows with the add row last, and 5 give
        // 6. From 6 stations on, all six rows are stations and the add row is gone.
        return Math.min(6, route.getStations().size() + 1);
    }
    
    @Override
    public long getItemId(int position)
    {
        return 0;
    }
    
    static class ViewHolder
    {
        ImageView delete;
        TextView nr;
        TextView title;
    }
}
