// Stand-in for com.mikepenz.iconics.view.IconicsImageView (iconics-views 5.x not served): an image view showing an iconics-core icon.
package com.mikepenz.iconics.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.mikepenz.iconics.IconicsDrawable;
import com.taldeno.venues.R;

public class IconicsImageView extends AppCompatImageView {

    /** app:iiv_icon names the icon ("faw-bell"), app:iiv_color tints it; without an icon this is a plain image view. */
    public IconicsImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconicsImageView);
        String icon = a.getString(R.styleable.IconicsImageView_iiv_icon);
        if (icon != null) {
            IconicsDrawable d = new IconicsDrawable(context, icon);
            if (a.hasValue(R.styleable.IconicsImageView_iiv_color)) d.setColorList(a.getColorStateList(R.styleable.IconicsImageView_iiv_color));
            setImageDrawable(d);
        }
        a.recycle();
    }
}
