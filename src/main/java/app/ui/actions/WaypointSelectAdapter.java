/*
 * Shows waypoints in a list with a selection flag for each one. items, the selected flags and
 * selectedCount are read and written under one lock, so other threads can query the selection.
 * getView builds a title with name and distance and a detail text with type, coordinates,
 * elevation and code, each in the units read from settings. Selected rows get a blue background,
 * and the others get the list item selector.
 */
package app.ui.actions;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.rennevik.totalvario.ui.WaypointSelectActivity;

import de.deacbwing.totalvario.beta.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import app.math.UnitTables;
import app.math.VarioUtils;
import app.waypoint.Waypoint;
import app.waypoint.WaypointTypes;

public class WaypointSelectAdapter extends BaseAdapter implements Filterable {

    public ArrayList<Waypoint> items = new ArrayList<Waypoint>();
    /**
     * Index-aligned with items. It starts empty, so until it is replaced isSelected returns false
     * for every position.
     */
    public boolean[] selected = new boolean[0];
    /**
     * Kept equal to the number of true entries by setSelected and clearSelection.
     */
    public int selectedCount = 0;
    /**
     * Guards items, selected and selectedCount together.
     */
    public final Object lock = new Object();
    public final Context context;
    public final int layoutId;
    public final int iconResId;
    public final int distanceUnit;
    public final int altitudeUnit;

    public WaypointSelectAdapter(WaypointSelectActivity instance, int textViewResourceId, int aIconResId) {
        this.context = instance;
        this.layoutId = textViewResourceId;
        this.iconResId = aIconResId;
        // The units are read once, so a later settings change only shows up in a new adapter.
        this.distanceUnit = instance.getSettingsManager().getDistanceUnit();
        this.altitudeUnit = instance.getSettingsManager().getHeightUnit();
    }

    public void clearSelection() {
		synchronized (lock) {
			Arrays.fill(selected, false);
			selectedCount = 0;
		}
    	// The list is told to redraw outside the lock, so the lock is not held while views are
    	// rebuilt.
    	notifyDataSetChanged();
    }
    
    @Override
    public Waypoint getItem(int position) {
    	synchronized (lock) {
    		return items.get(position);
    	}
    }

    public int getSelectedCount() {
		synchronized (lock) {
			return selectedCount;
		}
    }
    
    /**
     * Returns copies in list order, so later changes to the list do not affect the result. It goes
     * through the whole selected array, so items must be at least that long.
     */
    public ArrayList<Waypoint> getSelectedItems() {
		synchronized (lock) {
			ArrayList<Waypoint> selectedItems = new ArrayList<Waypoint>();
			for(int i = 0; i < selected.length; i++)
			{
				if (selected[i])
				{
					selectedItems.add(items.get(i).copy());
				}
			}
	    	return selectedItems;
		}
    }
    
    /**
     * A position outside the flags array counts as not selected instead of throwing.
     */
    public boolean isSelected(int position) {
		synchronized (lock) {
			try {
				return selected[position];
			}
			catch(IndexOutOfBoundsException exc) {
				return false;
			}
		}
    }
    
    /**
     * The count changes only when the flag really changes, so selecting a row twice counts it
     * once. An out-of-range position changes nothing, but the list is still redrawn.
     */
    public void setSelected(int position, boolean select) {
		synchronized (lock) {
			try {
				if (select && !selected[position])
				{
					selectedCount++;
				}
				else if (!select && selected[position])
				{
					selectedCount--;
				}
				selected[position] = select;
			}
			catch(IndexOutOfBoundsException exc) { }
		}
    	notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
		synchronized (lock) {
			return items.size();
		}
    }

    @Override
    public Filter getFilter() {
    	return null;
    }    
    
    @Override	
    public View getView(int position, View convertView, ViewGroup parent) {
        RowViewHolder viewHolder;
        if (convertView == null) {
      		// The context has to be an Activity to get its layout inflater.
      		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
          	convertView = inflater.inflate(layoutId, parent, false);
          	viewHolder = new RowViewHolder();
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.txtTitle);
            viewHolder.detailView = (TextView) convertView.findViewById(R.id.txtDetail);
            viewHolder.iconView = (TextView) convertView.findViewById(R.id.iconImage);
            convertView.setTag(viewHolder);          
        } else {
            viewHolder = (RowViewHolder) convertView.getTag();
        }
        
        try {
            Waypoint itemData = getItem(position);
            // A null name or code throws here, and the catch below leaves the row showing its old
            // content.
            String nameText = itemData.name.trim();
            String codeText = itemData.code.trim();
            String typeText = WaypointTypes.styleName(itemData.style);
            String detailText = "";
            // An unnamed waypoint uses its type as the title; a named one puts the type on the
            // first detail line instead.
            if (nameText.isEmpty()) {
            	nameText = typeText + " (unnamed)";
            } else {
            	detailText = typeText + "\n";
            }
            if (!Float.isNaN(itemData.distance)) {
                // The distance is multiplied by the factor for the chosen unit and printed with
                // one decimal, for example 1523 m with a factor of 0.001 shows "1.5" plus that
                // unit's label.
                float dist = UnitTables.distanceFromMeters[distanceUnit] * itemData.distance;
                nameText = nameText + "   " + String.format(Locale.US, "%.1f %s", dist, UnitTables.distanceLabels[distanceUnit]);
            }
            if (!Double.isNaN(itemData.latitude) && !Double.isNaN(itemData.longitude)) {
                detailText = detailText + VarioUtils.formatLatitude(itemData.latitude) + "  " + VarioUtils.formatLongitude(itemData.longitude);
            }
            if (!Float.isNaN(itemData.altitude)) {            	
                // Elevation uses the distance tables with the height unit as the index, and is
                // rounded to whole numbers.
                float elev = UnitTables.distanceFromMeters[altitudeUnit] * itemData.altitude;
                detailText = detailText + "   Elev " + String.format(Locale.US, "%.0f %s", elev, UnitTables.distanceLabels[altitudeUnit]);
            }
            if (!codeText.isEmpty()) {
                detailText = detailText + "\nCode " + codeText;
            }
            
            viewHolder.titleView.setText(nameText);
            viewHolder.detailView.setText(detailText);
            // The icon is cleared before the style check, so a reused row never keeps another
            // waypoint's icon.
            viewHolder.iconView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            if (WaypointTypes.hasIcon(itemData.style)) {
            	viewHolder.iconView.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);            	
            } else {
            	viewHolder.iconView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            // The background is set in both branches, because reused rows would otherwise keep a
            // previous row's selection colour.
            if (isSelected(position))
            {
            	// Selected item
            	convertView.setBackgroundColor(context.getResources().getColor(R.color.blue));
            }
            else
            {
            	// Deselected item
            	convertView.setBackgroundResource(R.drawable.list_item_selector);
            }
            
        } catch(Exception exc) {
        }
        
        return convertView;
    }
    
    public static class RowViewHolder {

        public TextView titleView;
        public TextView detailView;
        public TextView iconView;
    }
}
