/*
 * Lists itinerary steps for a ListView, one row per string in a JSON array, with a step number
 * beside each. Rows stay empty until setItems is called, since the constructor starts with an
 * empty array. getView builds or reuses a row through the ViewHolder tag and takes its text from
 * getItem.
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
import org.json.JSONException;
import org.json.JSONObject;

public class ItiniaryAdapter extends SimpleAdapter
{
    private LayoutInflater inflater = null;
    
    private JSONArray itemList = null;
    
    public ItiniaryAdapter(Context context)
    {
        super(context, null, 0, null, null);
        
        itemList = new JSONArray();
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public void setItems(String itiniaryStr)
    {
        try
        {
            // The input must be a JSON object whose "itiniaryStr" key holds the array. If parsing
            // fails, the old list stays and no refresh is sent.
            itemList = new JSONObject(itiniaryStr).getJSONArray("itiniaryStr");
            
            notifyDataSetChanged();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    @Override  
    public View getView(int position, View convertView, ViewGroup parent)
    {  
      // The holder caches both TextViews, so a recycled row skips the findViewById lookups.
      ViewHolder holder;
      
      if (convertView == null)
      {  
        holder = new ViewHolder();
    
        convertView = inflater.inflate(R.layout.itiniary, null);
        
        holder.nr = (TextView) convertView.findViewById(R.id.itiniary_nr);
        holder.title = (TextView)convertView.findViewById(R.id.itiniary_title);
    
        convertView.setTag(holder);
      }
      else
      {
        holder = (ViewHolder)convertView.getTag();
      }
      
      // getItem yields null for any index it cannot read, such as one past the end of the array.
      holder.title.setText(getItem(position));
      // Steps are numbered from 1, so position 0 shows as 1.
      holder.nr.setText(String.valueOf(position + 1));
      
      return convertView;
    }  
    
    @Override
    public String getItem(int position)
    {
        String res = null;
        
        try
        {
            res = itemList.getString(position);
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
        TextView nr;
        TextView title;
    }
}
