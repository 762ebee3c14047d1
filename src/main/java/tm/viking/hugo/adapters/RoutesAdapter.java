/*
 * Shows saved routes as from/to rows under an add row at position 0, so each route sits at its
 * list index plus one. setItemList copies the given routes into the adapter's own list. The delete
 * handler calls it again with routes reloaded from the database after removing one. Deletion takes
 * two taps: the delete view reveals a confirm icon and arms the frame to hide it again, and the
 * confirm icon removes the route.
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
import tm.viking.hugo.model.Route;
import tm.viking.hugo.model.Station;

public class RoutesAdapter extends SimpleAdapter
{
    public static final int K_TYPE_ROUTE = 1;
    public static final int K_TYPE_ADD = 0;
    
    private Context context;
    
    private LayoutInflater inflater = null;
    
    private ArrayList<Route> itemList = null;
    
    private int shortAnimationDuration;
    
    public RoutesAdapter(Context context)
    {
        super(context, null, 0, null, null);
        
        this.context = context;
        
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        itemList = new ArrayList<Route>();
        
        shortAnimationDuration = this.context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }
    
    public void setItemList(ArrayList<Route> itemList)
    {
        // The adapter's own list is created in the constructor, so it is cleared and refilled
        // rather than replaced. A null argument leaves it empty.
        if (this.itemList != null)
        {
            this.itemList.clear();
        }
        
        if (itemList != null)
        {
            this.itemList.addAll(itemList);
        }
        
        notifyDataSetChanged();
    }
    
    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Only the first row is the add row. With no routes the count is 1 and that row is all
        // that shows.
        if (position == 0)
        {
            return K_TYPE_ADD;
        }
        else
        {
            return K_TYPE_ROUTE;
        }
    }
    
    @Override  
    public View getView(final int position, View convertView, ViewGroup parent)
    {  
      ViewHolder holder;
      
      if (convertView == null)
      {  
        holder = new ViewHolder();
        
        int layout = R.layout.route;
        
        if (getItemViewType(position) == K_TYPE_ADD)
        {
            layout = R.layout.route_add;
        }
        
        convertView = inflater.inflate(layout, null);
        
        holder.from = (TextView)convertView.findViewById(R.id.route_from);
        holder.to = (TextView)convertView.findViewById(R.id.route_to);
        holder.delete = convertView.findViewById(R.id.route_delete);
        
        convertView.setTag(holder);
      }
      else
      {
        holder = (ViewHolder)convertView.getTag();
      }
      
      if (getItemViewType(position) != K_TYPE_ADD)
      {
          // Each route is expected to hold at least one station. The first station gives the from
          // text and the last gives the to text, so a one-station route shows the same text twice.
          ArrayList<Station> stations = getItem(position).getStations();
          
          holder.from.setText(stations.get(0).getText());
          holder.to.setText(stations.get(stations.size() - 1).getText());
          
          final View frame = convertView.findViewById(R.id.route_frame);
          final ImageView deleteConfirm = (ImageView)convertView.findViewById(R.id.route_delete_confirm);
          
          // A recycled row may still show the confirm step of the route it held before.
          deleteConfirm.setVisibility(View.GONE);
          frame.setOnClickListener(null);
          // A listener set on the frame leaves it clickable even after the listener is cleared, so
          // clickable is turned off explicitly.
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
                  // The captured position minus the add row gives the route's index in the list.
                  Route item = itemList.get(position - 1);
                  
                  DataContext.getInstance(null).getDb().deleteRoute(item.getId());
                  
                  // The list is reloaded from the database instead of being edited locally, so the
                  // rows shown are whatever getLastRoutes returns after the delete.
                  setItemList(DataContext.getInstance(null).getDb().getLastRoutes());
                  
                  notifyDataSetChanged();
              }
          });
      }
      
      return convertView;
    }
    
    @Override
    public Route getItem(int position)
    {
        Route res = null;
        
        // Position 0 is the add row and has no route.
        if (position < 1)
        {
            res = null;
        }
        else
        {
            res = itemList.get(position - 1);
        }
            
        return res;
    }
    
    @Override
    public int getCount()
    {
        // One row per route plus the add row.
        return itemList.size() + 1;
    }
    
    @Override
    public long getItemId(int position)
    {
        return 0;
    }
    
    static class ViewHolder
    {
        TextView from;
        TextView to;
        
        View delete;
    }
}
