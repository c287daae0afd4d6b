/*
 * Binds a list of resolved activities (ResolveInfo) to list rows that show each one's label and
 * icon and, optionally, its package name. The constructor keeps the activity as the context,
 * because getView casts it to Activity to get a layout inflater. It also caches the activity's
 * PackageManager, which loads every label and icon. getView follows the view-holder pattern: a
 * newly inflated row has its three child views looked up once and stored in its tag, and a
 * recycled row reuses that holder.
 */
package app.ui.actions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennevik.totalvario.ui.AppSelectActivity;

import de.deacbwing.totalvario.beta.R;

import java.util.List;

public class AppSelectAdapter extends ArrayAdapter<ResolveInfo> {

    // arguments
    public final Context context;
    public final int layoutResource;
    public final PackageManager packageManager;
    /**
     * When true, each row's detail line shows the package name in the normal white text colour.
     * When false, the detail line is emptied and removed from layout.
     */
    public final boolean showDetail;


    public AppSelectAdapter(AppSelectActivity context, int textViewResourceId, List<ResolveInfo> objects, boolean showAll) {
        super(context, textViewResourceId, objects);

        this.layoutResource = textViewResourceId;
        this.context = context;
        this.showDetail = showAll;
        this.packageManager = context.getPackageManager();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        AppViewHolder holder = null;

        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResource, parent, false);

            holder = new AppViewHolder();
            holder.icon = (ImageView) row.findViewById(R.id.appIcon);
            holder.title = (TextView) row.findViewById(R.id.appTitle);
            holder.detail = (TextView) row.findViewById(R.id.appDetail);
            row.setTag(holder);
        } else {
            holder = (AppViewHolder) row.getTag();
        }

        // determine row contents

        ResolveInfo appInfo = getItem(position);
        // A null item returns the row untouched, so a recycled row keeps the label and icon it
        // showed last.
        if(appInfo != null) {
            CharSequence label = appInfo.loadLabel(packageManager);
            holder.title.setText(label);
            if (showDetail) {
                holder.detail.setTextColor(
                        context.getResources().getColor(R.color.text_normalwhite));
                holder.detail.setText(appInfo.activityInfo.packageName);
                holder.detail.setVisibility(View.VISIBLE);
            } else {
                // Clearing the text as well as hiding it keeps a recycled row from carrying a
                // previous package name.
                holder.detail.setText("");
                holder.detail.setVisibility(View.GONE);
            }
            Drawable icon = appInfo.loadIcon(packageManager);
            // A new ColorMatrix is the identity matrix, so this filter leaves the colours
            // unchanged while replacing any filter the drawable already carried.
            icon.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix()));
            holder.icon.setImageDrawable(icon);
            holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        return row;
    }

    /**
     * Holds the looked-up child views of one row, so rebinding a recycled row needs no
     * findViewById calls.
     */
    public static class AppViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView detail;
    }
}
