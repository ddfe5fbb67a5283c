/*
 * A TextView that applies the Roboto Medium font through FontUtils in each of its three
 * constructors.
 */
package com.cyritro.deltaleakdetector.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {


    public CustomTextView(Context context) {
        super(context);
        applyFont();
    }

    public CustomTextView(Context context, AttributeSet attr) {
        super(context, attr);
        applyFont();
    }

    public CustomTextView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        applyFont();
    }

    private void applyFont() {
        FontUtils.applyFont(this, FontUtils.FontType.ROBOTO_MEDIUM);
    }

}
