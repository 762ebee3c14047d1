/*
 * Shows a list of string pairs, one row each, with the pair's second string as the row text. The
 * first string reaches callers only through getItem. The list passed to the constructor is held as
 * is, not copied, and getCount, getView and getItem all index into it.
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

public class TopupAdapter extends SimpleAdapter
{
    private Context context;
    
    private LayoutInflater inflater = null;
    
    private ArrayList<Pair<String, String>> itemList = null;
    
    public TopupAdapter(Context context, ArrayList<Pair<String, String>> items)
    {
        super(context, null, 0, null, null);
        
        this.context = context;
        
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Later changes the caller makes to this list show after the next refresh, since the same
        // list is read.
        itemList = items;
    }
    
    @Override  
    public View getView(int position, View convertView, ViewGroup parent)
    {  
      ViewHolder holder;
      
      if (convertView == null)
      {  
        holder = new ViewHolder();
        
        convertView = inflater.inflate(R.layout.topup, null);
        
        holder.name = (TextView)convertView.findViewById(R.id.topup_name);
        
        convertView.setTag(holder);
      }
      else
      {
        holder = (ViewHolder)convertView.getTag();
      }
      
      // Only the text changes per position. The holder of a recycled row is reused as is.
      holder.name.setText(itemList.get(position).second);
      
      return convertView;
    }
    
    @Override
    public Pair<String, String> getItem(int position)
    {
        return itemList.get(position);
    }
    
    @Override
    public int getCount()
    {
        // The list given to the constructor must not be null.
        return itemList.size();
    }
    
    @Override
    public long getItemId(int position)
    {
        return 0;
    }
    
    static class ViewHolder
    {
        TextView name;
    }
}
