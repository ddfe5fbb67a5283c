/*
 * A support-library button whose constructors each apply the Roboto Medium font through FontUtils
 * after the base setup. This overrides any typeface the attributes set.
 */
package com.cyritro.deltaleakdetector.view;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * Extension of support Button widget with font loading.
 */
public class CustomButton extends AppCompatButton {

    public CustomButton(Context context) {
        super(context);
        applyFont();
    }

    public CustomButton(Context context, AttributeSet attr) {
        super(context, attr);
        applyFont();
    }

    public CustomButton(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        applyFont();
    }

    private void applyFont() {
        FontUtils.applyFont(this, FontUtils.FontType.ROBOTO_MEDIUM);
    }

}
