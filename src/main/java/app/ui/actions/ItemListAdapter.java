/*
 * ArrayAdapter that renders ListItem rows from a given layout using a view holder. getView
 * inflates a row only when no recycled view is offered, caches its title, detail and icon views in
 * an ItemViewHolder stored as the view's tag, and fills them from the item at that position on
 * each call. Highlighted items get a light-blue title, and every row shows the same icon resource.
 */
package app.ui.actions;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.deacbwing.totalvario.beta.R;

public class ItemListAdapter extends ArrayAdapter<ListItem> {

    public final Context context;
    public final int itemLayout;
    public final int iconResId;

    /**
     * The activity is kept as context because getView casts it back to Activity to reach its
     * layout inflater.
     */
    public ItemListAdapter(Activity activity, int itemLayout, int iconResId) {
        super(activity, itemLayout);
        this.itemLayout = itemLayout;
        this.iconResId = iconResId;
        this.context = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        View view = convertView;

        // A recycled convertView already carries its holder in the tag, so findViewById runs only
        // once per inflated row.
        if (view == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            // attachToRoot is false so the ListView can add the row itself.
            view = inflater.inflate(itemLayout, parent, false);
            holder = new ItemViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.txtTitle);
            holder.detailView = (TextView) view.findViewById(R.id.txtDetail);
            holder.iconView = (TextView) view.findViewById(R.id.iconImage);
            view.setTag(holder);
        } else {
            holder = (ItemViewHolder) view.getTag();
        }

        ListItem item = getItem(position);
        // A null item leaves a recycled row showing whatever it displayed before.
        if (item != null) {
            holder.titleView.setText(item.title);

            // Both title colours are set explicitly because a recycled row may still carry the
            // other one.
            if (item.highlighted) {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.text_lightblue));
            } else {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.text_normalwhite));
            }

            holder.detailView.setText(item.detail);
            holder.detailView.setTextColor(context.getResources().getColor(R.color.text_normalwhite));

            // The icon is drawn as a left compound drawable on a TextView; 0 for the other three
            // sides means no drawable there.
            holder.iconView.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
        }

        return view;
    }

    public static class ItemViewHolder {
        public TextView titleView;
        public TextView detailView;
        public TextView iconView;
    }
}
