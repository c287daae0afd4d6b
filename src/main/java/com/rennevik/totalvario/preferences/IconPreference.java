/*
 * A preference row that shows a replaceable image in its widget slot. setDrawable stores the image
 * and asks for a rebind, and onBindView then copies the stored drawable into the widget's
 * ImageView.
 */
package com.rennevik.totalvario.preferences;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import de.deacbwing.totalvario.beta.R;

public class IconPreference extends Preference {

    public Drawable drawable;

    public IconPreference(Context context) {
        super(context);
        drawable = null;
        // Each constructor installs the same widget layout, which supplies the imageView that
        // onBindView fills.
        setWidgetLayoutResource(R.layout.image_widget);
    }

    public IconPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawable = null;
        setWidgetLayoutResource(R.layout.image_widget);
    }

    public IconPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        drawable = null;
        setWidgetLayoutResource(R.layout.image_widget);
    }

    public void setDrawable(Drawable d) {
        drawable = d;
        // notifyChanged makes the list rebind this row, so the new drawable appears without
        // reopening the screen.
        notifyChanged();
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        ImageView iv = view.findViewById(R.id.imageView);
        // When the bound view has no imageView, the drawable is kept but not shown.
        if (iv != null) {
            iv.setImageDrawable(drawable);
        }
    }
}
