/*
 * An array adapter that draws each Setting as a row with a title and its formatted value plus
 * unit. It uses the view-holder pattern: a newly inflated row stores its two text views in its
 * tag, and a recycled row reads them back. Row colors depend on the locked flag and isEnabled, and
 * the icon view's drawables are cleared on every call.
 */
package app.settings;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.deacbwing.totalvario.beta.R;

import app.util.AppHelpers;

/**
 * List adapter showing settings with their current values
 */
public class SettingsAdapter
    extends ArrayAdapter<Setting>
{
    public final int _layoutItem;
    public final Activity _activity;

    public SettingsAdapter(Activity activity, int layoutItem) {
        super(activity, layoutItem);
        _layoutItem = layoutItem;
        _activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // convertView which is recyclable view
        View currentItemView = convertView;
        SettingsAdapter.ViewHolder holder;

        // check for recyclable view
        if (currentItemView == null)
        {
            // inflate item layout and cache references
            currentItemView = _activity.getLayoutInflater().inflate(_layoutItem, parent, false);
            holder = new SettingsAdapter.ViewHolder();
            holder.titleView = (TextView)currentItemView.findViewById(R.id.txtTitle);
            holder.detailView = (TextView)currentItemView.findViewById(R.id.txtDetail);
            currentItemView.setTag(holder);
        }
        else
        {
            // The tag is cast without a check, so every recycled row must come from this adapter's
            // own inflation branch above.
            holder = (SettingsAdapter.ViewHolder)currentItemView.getTag();
        }

        Setting mCurrentSetting = getItem(position);
        // For a null item the row keeps the texts and colors it already had, which for a recycled
        // row are another setting's.
        if(mCurrentSetting!=null)
        {
            // The title joins the label, two spaces and "(" with the key and ")" through
            // appendPair.
            String titleMod = AppHelpers.appendPair(new StringBuilder().append(mCurrentSetting.label).append("  ("), mCurrentSetting.key, ")");
            holder.titleView.setText(titleMod);
            String valueStr = mCurrentSetting.getValueDisplay() + mCurrentSetting.unitSuffix;
            holder.detailView.setText(valueStr);

            int valueColor = R.color.text_normalwhite;
            int keyColor = R.color.red;
            // Locked rows get a white key and normal value color. Unlocked rows for which
            // isEnabled is false are grayed entirely. All other rows keep the red key.
            if(mCurrentSetting.locked){
                keyColor = R.color.white;
            }else{
                if(mCurrentSetting.isEnabled()==false) {
                    keyColor = R.color.text_deepgray;
                    valueColor = R.color.text_deepgray;
                }
            }
            holder.titleView.setTextColor(_activity.getResources().getColor(keyColor));
            holder.detailView.setTextColor(_activity.getResources().getColor(valueColor));
        }

        // Clear icon
        TextView icon = (TextView)currentItemView.findViewById(R.id.iconImage);
        // Runs for new and recycled rows alike, so no compound drawable stays on the icon view.
        icon.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        return currentItemView;
    }
    /**
     * Caches the two text views so a recycled row needs no findViewById lookups for them.
     */
    public static class ViewHolder
    {
        public TextView titleView;
        public TextView detailView;
    }
}
