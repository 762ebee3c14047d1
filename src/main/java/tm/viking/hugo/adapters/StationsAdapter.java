/*
 * Shows one row per JSON object in an array, titled by its "address" field. setItemList swaps in a
 * whole array, which getCount, getView and getItem then read by index.
 */
package tm.viking.hugo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.quatarex.hugo.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class StationsAdapter extends SimpleAdapter
{
    private LayoutInflater inflater = null;
    
    private JSONArray itemList = null;
    
    public StationsAdapter(Context context)
    {
        super(context, null, 0, null, null);
        
        itemList = new JSONArray();
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public void setItemList(JSONArray itemList)
    {
        // The adapter keeps the caller's array itself. It must not be null, since getCount calls
        // length on it.
        this.itemList = itemList;
        
        notifyDataSetChanged();
    }
    
    @Override  
    public View getView(int position, View convertView, ViewGroup parent)
    {  
      ViewHolder holder;
      
      if (convertView == null)
      {  
        holder = new ViewHolder();
    
        convertView = inflater.inflate(R.layout.station_list_item, null);
        
        holder.title = (TextView)convertView.findViewById(R.id.station_title);
    
        convertView.setTag(holder);
      }
      else
      {
        holder = (ViewHolder)convertView.getTag();
      }
      
      try
      {
          // If the element is not an object or has no address, the exception is swallowed and the
          // title text stays as it was.
          holder.title.setText(itemList.getJSONObject(position).getString("address"));
      }
      catch (Exception e)
      {
      }
      
      return convertView;
    }
    
    @Override
    public JSONObject getItem(int position)
    {
        JSONObject res = null;
        
        try
        {
            // Returns null for an index out of range or an element that is not an object.
            res = itemList.getJSONObject(position);
        }
        catch (Exception e)
        {
        }
            
        return res;
    }
    
    @Override
    public int getCount()
    {
        return itemList.length();
    }
    
    @Override
    public long getItemId(int position)
    {
        return 0;
    }
    
    static class ViewHolder
    {
        TextView title;
    }
}
