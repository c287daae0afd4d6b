/*
 * Backs the flight book list with one row per Flight, each holding up to twenty key/value lines.
 * Rows are made once and reused through a RowViewHolder kept in the view's tag. getItem maps list
 * positions onto the items list, oldest first or newest first. getView fills a row from the
 * flight's keys, values, reserved and takeoffSeen fields, and it highlights values that match
 * filterText. No filter object is provided, so matching only changes colours and never changes
 * which rows are listed.
 */
package app.ui.actions;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.rennevik.totalvario.ui.FlightBookActivity;

import de.deacbwing.totalvario.beta.R;

import java.util.ArrayList;
import java.util.Locale;

import c.b.a.logbook.Flight;

public class FlightBookAdapter extends BaseAdapter implements Filterable {

    /**
     * The list is held in stored order; only getItem and getItemId reverse it when newestFirst is
     * set.
     */
    public ArrayList<Flight> items = new ArrayList<Flight>();
    public boolean newestFirst = false;
    public String filterText = "";
    public final int rowLayoutId;
    public final Activity activity;    
    /**
     * Below this length a filter only highlights values that start with it; at or above it, values
     * that contain it anywhere are highlighted too.
     */
    public final int minFilterLength;

    public FlightBookAdapter(FlightBookActivity instance, int textViewResourceId, boolean reverse, String aFilterText, int minFilterLen) {
        this.rowLayoutId = textViewResourceId;
        this.activity = instance;
        this.newestFirst = reverse;
        this.filterText = aFilterText;
        this.minFilterLength = minFilterLen;
    }

    @Override
    public Flight getItem(int position) {
        // With five items and newestFirst, position 0 gives items[4] and position 4 gives
        // items[0].
        return newestFirst ? items.get(items.size() - 1 - position) : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the index into items, not the list position, so it stays with the same flight
        // when the order is reversed.
        return newestFirst ? items.size() - 1 - position : position;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
    	// Returning null means anything that calls getFilter() gets no filter from this adapter.
    	return null;
    }

    @Override	
    public View getView(int position, View convertView, ViewGroup parent) {
        RowViewHolder viewHolder;
        // Only a new row is inflated and has its twenty line views looked up; reused rows take
        // their holder from the tag.
        if (convertView == null) {
        	LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(rowLayoutId, parent, false);
            viewHolder = new RowViewHolder();
            viewHolder.counterView = (TextView) convertView.findViewById(R.id.counter);
        	// The holder's lists take their index from the order of these calls, so line i of the
        	// row shows key i and value i of the flight.
        	viewHolder.addRow(convertView.findViewById(R.id.line0));
        	viewHolder.addRow(convertView.findViewById(R.id.line1));
        	viewHolder.addRow(convertView.findViewById(R.id.line2));
        	viewHolder.addRow(convertView.findViewById(R.id.line3));
        	viewHolder.addRow(convertView.findViewById(R.id.line4));
        	viewHolder.addRow(convertView.findViewById(R.id.line5));
        	viewHolder.addRow(convertView.findViewById(R.id.line6));
        	viewHolder.addRow(convertView.findViewById(R.id.line7));
        	viewHolder.addRow(convertView.findViewById(R.id.line8));
        	viewHolder.addRow(convertView.findViewById(R.id.line9));
        	viewHolder.addRow(convertView.findViewById(R.id.line10));
        	viewHolder.addRow(convertView.findViewById(R.id.line11));
        	viewHolder.addRow(convertView.findViewById(R.id.line12));
        	viewHolder.addRow(convertView.findViewById(R.id.line13));
        	viewHolder.addRow(convertView.findViewById(R.id.line14));
        	viewHolder.addRow(convertView.findViewById(R.id.line15));
        	viewHolder.addRow(convertView.findViewById(R.id.line16));
        	viewHolder.addRow(convertView.findViewById(R.id.line17));
        	viewHolder.addRow(convertView.findViewById(R.id.line18));
        	viewHolder.addRow(convertView.findViewById(R.id.line19));
            viewHolder.rowSeparator = convertView.findViewById(R.id.row_separator);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (RowViewHolder) convertView.getTag();
        }

    	// Get current item
    	Flight flight = getItem(position);
    	// A null flight gives back the row exactly as it was, with whatever the last flight drawn
    	// in it left there.
    	if (flight == null) {
    		return convertView;
    	}
    	
        try {
			// The counter shows "#" plus the flight index only for flights that are not reserved
			// and have takeoffSeen set.
			if (flight.reserved || !flight.takeoffSeen) {
				viewHolder.counterView.setVisibility(View.GONE);
			} else {
				viewHolder.counterView.setText("#" + flight.index);
				viewHolder.counterView.setVisibility(View.VISIBLE);
			}			
	        if (flight.reserved) {
	            viewHolder.rowSeparator.setVisibility(View.GONE);
	        } else {
	            viewHolder.rowSeparator.setVisibility(View.VISIBLE);
	        }

	        // Keeps the index of the last visible line, so its trailing separator can be hidden
	        // after the loop.
	        int lastShown = -1;
	        for(int i = 0; i < viewHolder.lineViews.size(); i++) {
	        	// Flights with fewer than twenty keys hide the extra lines; keys beyond twenty are
	        	// never shown.
	        	if (i < flight.keys.size()) {
	        		// A line is hidden when the flight is reserved or when its key or value is
	        		// empty. values is read at the same index as keys, so it must be at least as
	        		// long.
	        		if (flight.reserved || flight.keys.get(i).isEmpty() || flight.values.get(i).isEmpty()) {
	        			// Row reserved or field empty - hide it
			        	viewHolder.lineViews.get(i).setVisibility(View.GONE);
			        	viewHolder.tagViews.get(i).setText("");
			        	viewHolder.valueViews.get(i).setText("");
			        	viewHolder.separatorViews.get(i).setVisibility(View.INVISIBLE);	        			
	        		} else {
	        			// Data for this field - show it
			        	viewHolder.lineViews.get(i).setVisibility(View.VISIBLE);	        		
			        	viewHolder.tagViews.get(i).setText(flight.keys.get(i));
			        	// A key starting with "!" is drawn light orange, and the "!" stays in the
			        	// text shown.
			        	if (flight.keys.get(i).startsWith("!")) {
			        		viewHolder.tagViews.get(i).setTextColor(activity.getResources().getColor(R.color.text_lightorange));
			        	} else {
			        		viewHolder.tagViews.get(i).setTextColor(activity.getResources().getColor(R.color.text_normalwhite));
			        	}
			        	viewHolder.valueViews.get(i).setText(flight.values.get(i));
			            String lowerValue = flight.values.get(i).toLowerCase(Locale.US);
			        	// The check reads as (filter not empty and the value starts with it) or
			        	// (filter at least minFilterLength long and the value contains it). With
			        	// minFilterLength 3, filter "ab" lights "abc" but not "cab", while "abc"
			        	// also lights "xabcx". Values are lowercased first, so an uppercase
			        	// filterText never matches.
			        	if ((filterText.length() > 0) && (lowerValue.startsWith(filterText)) || (filterText.length() >= minFilterLength) && lowerValue.contains(filterText)) {
			        		viewHolder.valueViews.get(i).setTextColor(activity.getResources().getColor(R.color.text_lightyellow));	        			
			        	} else {
			        		viewHolder.valueViews.get(i).setTextColor(activity.getResources().getColor(R.color.text_normalwhite));
			        	}
			        	viewHolder.separatorViews.get(i).setVisibility(View.VISIBLE);
			        	lastShown = i;
	        		}
	        	} else {
	        		// Lines past the flight's keys are only hidden, and their old text stays in
	        		// the reused views.
	        		viewHolder.lineViews.get(i).setVisibility(View.GONE);
	        	}
	        }
	        
	        // Remove separator of the last shown line
        	if (lastShown >= 0) {
        		viewHolder.separatorViews.get(lastShown).setVisibility(View.INVISIBLE);
        	}
        	
        	// Reserved flights still take a list position, but their whole row is set to GONE.
        	if (flight.reserved) {
	        	convertView.setVisibility(View.GONE);
        	} else {
	        	convertView.setVisibility(View.VISIBLE);
        	}
        	
        } catch(Exception exc) {
        }

        return convertView;
    }
    
    /**
     * Caches one row's counter, row separator and, per line, the line view with its tag text,
     * value text and separator.
     */
    public static class RowViewHolder {
    	
        public TextView counterView;
        public View rowSeparator;
    	public final ArrayList<View> lineViews = new ArrayList<View>();
    	public final ArrayList<View> separatorViews = new ArrayList<View>();
    	public final ArrayList<TextView> tagViews = new ArrayList<TextView>();
    	public final ArrayList<TextView> valueViews = new ArrayList<TextView>();
        
        /**
         * Adding to all four lists in one call keeps them the same length and index-aligned.
         */
        public void addRow(View line) {    	
        	lineViews.add(line);
        	TextView tagText = (TextView) line.findViewById(R.id.tagText);
        	tagViews.add(tagText);
        	TextView valueText = (TextView) line.findViewById(R.id.valueText);
        	valueViews.add(valueText);
        	View separator = line.findViewById(R.id.separator);
        	separatorViews.add(separator);
        }
    }
}
