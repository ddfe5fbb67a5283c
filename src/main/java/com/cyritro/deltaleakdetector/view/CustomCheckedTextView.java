/*
 * A CheckedTextView that applies the Roboto Medium font through FontUtils in each of its three
 * constructors, after the base class has read its attributes.
 */
package com.cyritro.deltaleakdetector.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

public class CustomCheckedTextView extends CheckedTextView {


    public CustomCheckedTextView(Context context) {
        super(context);
        applyFont();
    }

    public CustomCheckedTextView(Context context, AttributeSet attr) {
        super(context, attr);
        applyFont();
    }

    public CustomCheckedTextView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        applyFont();
    }

    private void applyFont() {
        FontUtils.applyFont(this, FontUtils.FontType.ROBOTO_MEDIUM);
    }

}
