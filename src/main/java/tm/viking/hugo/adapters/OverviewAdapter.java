/*
 * Builds a route summary list: a row with the start and end, rows of route figures and vehicle
 * data, then one numbered row per itinerary step. The route JSON is parsed once in the
 * constructor. After that, getCount, getItemViewType, getView and getItem all follow one row
 * layout, which depends on whether roadTollId is null. Without a toll id there are 15 fixed rows:
 * the route row, then 14 data rows. With one there are 12 fixed rows: the toll id, the route, the
 * price and nine vehicle rows, with the time and length rows left out. getView picks a layout by
 * row type, then maps the position to one of the data cases.
 */
package tm.viking.hugo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.quatarex.hugo.R;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import tm.viking.hugo.model.Vehicle;

public class OverviewAdapter extends SimpleAdapter
{
    /**
     * Row type values returned by getItemViewType and switched on in getView to pick both the
     * layout and the content.
     */
    private static final int K_TYPE_ROUTE = 0;
    private static final int K_TYPE_DATA = 1;
    private static final int K_TYPE_ITIENARY = 2;
    
    private LayoutInflater inflater = null;
    
    private Context context;
    
    private Vehicle vehicle;
    
    private String from;
    private String to;
    
    private String roadTollId;
    
    private JSONObject routeInfo;
    private JSONArray itiniary;
    
    public OverviewAdapter(Context context, Vehicle vehicle, String from, String to, String routeInfo, String roadTollId)
    {
        super(context, null, 0, null, null);
        
        this.context = context;
        
        this.vehicle = vehicle;
        this.from = from;
        this.to = to;
        
        this.roadTollId = roadTollId;
        
        // Missing or malformed route JSON leaves an empty object and array. Data rows then show
        // blank text. Route JSON without an itinerary array keeps its data and has no itinerary rows.
        try
        {
            this.routeInfo = new JSONObject(routeInfo);
            
            // The array holds plain step strings, read by index in getItem.
            itiniary = this.routeInfo.getJSONArray("itiniaryStr");
        }
        catch (Exception e)
        {
            // The field is still null only when the JSONObject parse itself failed. When only the
            // array lookup failed, the parsed object is kept.
            if (this.routeInfo == null)
            {
                this.routeInfo = new JSONObject();
            }
            
            itiniary = new JSONArray();
        }
        
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public int getViewTypeCount()
    {
        // Every value returned by getItemViewType must be below this count. The three types 0 to 2
        // always are.
        return 15 + itiniary.length() + (roadTollId == null ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position)
    {
        // Without a toll id, position 0 is the route row and 1 to 14 are data rows. With one, 0 is
        // the toll id data row, 1 is the route row and 2 to 11 are data rows. Anything later is an
        // itinerary row.
        int fixedRowCount = 15;
        
        if (roadTollId == null)
        {
            if (position == 0)
            {
                return K_TYPE_ROUTE;
            }
            else if (position > 0 && position < fixedRowCount)
            {
                return K_TYPE_DATA;
            }
        }
        else
        {
            if (position == 0)
            {
                return K_TYPE_DATA;
            }
            else if (position == 1)
            {
                return K_TYPE_ROUTE;
            }
            else if (position > 1 && position < fixedRowCount -3)
            {
                return K_TYPE_DATA;
            }
        }
        
        return K_TYPE_ITIENARY;
    }
    
    @Override  
    public View getView(int position, View convertView, ViewGroup parent)
    {  
      ViewHolder holder;
      
      if (convertView == null)
      {  
        holder = new ViewHolder();
        
        int layout = R.layout.overview_itiniary;
        
        switch(getItemViewType(position))
        {
        case K_TYPE_ROUTE:
            layout = R.layout.overview_route;
            break;
            
        case K_TYPE_DATA:
            layout = R.layout.overview_data;
            break;
            
        case K_TYPE_ITIENARY:
            layout = R.layout.overview_itiniary;
            break;
        }
        
        convertView = inflater.inflate(layout, null);
        
        holder.nr = (TextView)convertView.findViewById(R.id.overview_nr);
        holder.title = (TextView)convertView.findViewById(R.id.overview_title);
        holder.from = (TextView)convertView.findViewById(R.id.overview_from);
        holder.to = (TextView)convertView.findViewById(R.id.overview_to);
        holder.data = (TextView)convertView.findViewById(R.id.overview_data);
        
        convertView.setTag(holder);
      }
      else
      {
        holder = (ViewHolder)convertView.getTag();
      }
      
      // The type is computed again because a recycled view skips the inflate branch above.
      int type = getItemViewType(position);
      
      switch (type)
      {
      case K_TYPE_ROUTE:
          holder.from.setText(from);
          holder.to.setText(to);
          break;
          
      case K_TYPE_DATA:
          // With a toll id, the position is shifted onto the case numbers below. 0 becomes -1
          // (toll id) and 2 becomes 1 (price). 3 to 11 become 2+4 to 10+4, that is 6 to 14, so
          // cases 2 to 5 are never reached. For example, position 3 gives 3-1=2, then 6, the
          // licence plate row.
          if (roadTollId != null)
          {
              position -= 1;
              
              if (position > 1)
              {
                  position += 4;
              }
          }
          
          switch (position)
          {
          case -1:
              holder.title.setText(R.string.ticket_roadtollid);
              holder.data.setText(roadTollId);
              break;
          case 1:
              holder.title.setText(R.string.overview_price);
              try
              {
                  // A missing or non-numeric value in routeInfo makes the get call throw, and the
                  // data text is then blanked.
                  int price = routeInfo.getInt("price");
                  
                  // The price is grouped by Hungarian locale rules, then given the HUF suffix.
                  NumberFormat format = NumberFormat.getIntegerInstance(new Locale("hu", "HU"));
                  
                  holder.data.setText(format.format(price) + " HUF");
              }
              catch (Exception e)
              {
                  holder.data.setText("");
              }
              break;
              
              
          case 2:
              holder.title.setText(R.string.overview_total_time);
              try
              {
                  // The value is taken as seconds and cut to whole minutes. For example, 5400
                  // becomes 90 and shows as 1 hour 30 minutes using the hour and minute strings.
                  // 2400 becomes 40 and shows as minutes only.
                  long time = routeInfo.getLong("time");
                  
                  time /= 60;
                  if (time >= 60)
                  {
                      holder.data.setText (String.format("%d %s %d %s", time / 60, context.getString(R.string.overview_hour), time % 60, context.getString(R.string.overview_minute)));
                  }
                  else
                  {
                      holder.data.setText (String.format("%d %s", time, context.getString(R.string.overview_minute)));
                  }
              }
              catch (Exception e)
              {
                  holder.data.setText("");
              }
              break;
              
          case 3:
              holder.title.setText(R.string.overview_total_length);
              try
              {
                  double length = routeInfo.getDouble("length");
                  
                  // Converts metres to kilometres with two decimals, so 12345 shows as 12.35 km.
                  // The decimal mark follows the default locale.
                  length /= 1000;
                  
                  holder.data.setText(String.format("%.2f km", length));
              }
              catch (Exception e)
              {
                  holder.data.setText("");
              }
              break;
              
          case 4:
              holder.title.setText(R.string.overview_paid_hway_length);
              try
              {
                  // Same conversion as the total length, read from the paid highway key.
                  double length = routeInfo.getDouble("payed_hway_len");

                  length /= 1000;

                  holder.data.setText(String.format("%.2f km", length));
              }
              catch (Exception e)
              {
                  holder.data.setText("");
              }
              break;
              
          case 5:
              holder.title.setText(R.string.overview_paid_mway_length);
              try
              {
                  double length = routeInfo.getDouble("payed_mway_len");

                  length /= 1000;
                  
                  holder.data.setText(String.format("%.2f km", length));
              }
              catch (Exception e)
              {
                  holder.data.setText("");
              }
              break;
              
          case 6:
              holder.title.setText(R.string.vehicle_license_plate);
              holder.data.setText(vehicle.getLicensePlateNumber());
              break;
          case 7:
              holder.title.setText(R.string.vehicle_country_code);
              holder.data.setText(vehicle.getCountry());
              break;

          case 8:
              holder.title.setText(R.string.vehicle_euro_category);
              holder.data.setText(vehicle.getEuro());
              break;
              
          case 9:
              holder.title.setText(R.string.vehicle_vehicle_category);
              holder.data.setText(vehicle.getCategory());
              break;

          case 10:
              holder.title.setText(R.string.vehicle_width);
              holder.data.setText(String.valueOf(vehicle.getWidth()) + " " + context.getString(R.string.vehicle_meter));
              break;

          case 11:
              holder.title.setText(R.string.vehicle_height);
              holder.data.setText(String.valueOf(vehicle.getHeight()) + " " + context.getString(R.string.vehicle_meter));
              break;

          case 12:
              holder.title.setText(R.string.vehicle_total_weight);
              holder.data.setText(String.valueOf(vehicle.getTotalWeight()) + " " + context.getString(R.string.vehicle_ton));
              break;
              
          case 13:
              holder.title.setText(R.string.vehicle_length);
              // A zero length shows as an empty value rather than as 0 metres.
              if (vehicle.getLength() == 0)
              {
                  holder.data.setText("");
              }
              else
              {
                  holder.data.setText(String.valueOf(vehicle.getLength()) + " " + context.getString(R.string.vehicle_meter));
              }
              break;

          case 14:
              holder.title.setText(R.string.vehicle_axle_weight);
              // A zero axle weight likewise shows as an empty value.
              if (vehicle.getAxleWeight() == 0)
              {
                  holder.data.setText("");
              }
              else
              {
                  holder.data.setText(String.valueOf(vehicle.getAxleWeight()) + " " + context.getString(R.string.vehicle_ton));
              }
              break;
          }
          break;
          
      default:
          // Itinerary rows get the step string from getItem, or null if it cannot be read.
          String str = (String)getItem(position);
          
          holder.title.setText(str);
          
          // Numbered from 1: the first itinerary row is at 12 with a toll id (12-11=1) or at 15
          // without one (15-14=1).
          holder.nr.setText(String.valueOf(position - (roadTollId != null ? 11 : 14)));
          break;
      }
      
      return convertView;
    }
    
    @Override
    public Object getItem(int position)
    {
        // Position 0 gives null. Every other fixed row returns the vehicle object, and later rows
        // return the itinerary string at the offset past the fixed rows.
        if (position == 0)
        {
            return null;
        }
        else if (position < (roadTollId != null ? 12 : 15))
        {
            return vehicle;
        }
        else
        {
            String res = null;
            
            try
            {
                res = itiniary.getString(position - (roadTollId != null ? 12 : 15));
            }
            catch (Exception e)
            {
            }
                
            return res;
        }
    }
    
    @Override
    public int getCount()
    {
        // The count is 12 or 15 fixed rows plus one per itinerary step, matching the offsets used
        // in getItem and getView.
        return 15 + itiniary.length() - (roadTollId != null ? 3 : 0);
    }
    
    @Override
    public long getItemId(int position)
    {
        return 0;
    }
    
    static class ViewHolder
    {
        TextView nr;
        TextView title;
        TextView from;
        TextView to;
        TextView data;
    }
}
