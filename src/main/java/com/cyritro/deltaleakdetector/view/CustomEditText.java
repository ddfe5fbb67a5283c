/*
 * An EditText that passes its text to an optional OnEditDoneListener and hides the soft keyboard
 * when the IME done action fires or back is released. init runs from every constructor: it
 * installs the editor action listener, applies Roboto Medium and sets the cursor drawable by
 * reflection. Only one listener is held; setEditTextListener replaces it, and passing null stops
 * the callbacks.
 */
package com.cyritro.deltaleakdetector.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cyritro.deltaleakdetector.R;

import java.lang.reflect.Field;

public class CustomEditText extends EditText {


    private OnEditDoneListener listener;

    public CustomEditText(Context context) {
        super(context);
        init();
    }

    public CustomEditText(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    public CustomEditText(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        init();
    }

    private void init()
    {
        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // When the done button is pressed
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    if (listener != null)
                        listener.onEditDone(CustomEditText.this, v.getText().toString());
                    hideKeyboard();
                }
                // Returning false leaves the default editor action handling to run as well.
                return false;
            }
        });

        FontUtils.applyFont(this, FontUtils.FontType.ROBOTO_MEDIUM);
        setCursorColor(R.drawable.red_cursor);
    }

    public void setUnderlineColor(int resId)
    {
        // mutate gives this view its own drawable state, so tinting the underline leaves other
        // views that share the background unchanged. resId must be a colour resource, not a colour
        // value.
        getBackground().mutate().setColorFilter(ContextCompat.getColor(getContext(), resId), PorterDuff.Mode.SRC_ATOP);
    }

    private void setCursorColor(int resId)
    {
        try
        {
            // mCursorDrawableRes is a private TextView field reached by reflection. If the lookup
            // or the set throws, the trace is printed and the default cursor stays.
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(this, resId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        // Acting on key-up only means one back press reports once. The event still goes on to the
        // base class afterwards.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
        {
            if (listener != null)
                listener.onEditDone(this, getText().toString());
            hideKeyboard();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    private void hideKeyboard()
    {
        // Clearing focus drops the cursor from the field. The window token tells the input method
        // which window's keyboard to hide.
        clearFocus();
        InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    public void setEditTextListener(OnEditDoneListener l)
    {
        listener = l;
    }

    public interface OnEditDoneListener
    {


        public void onEditDone(CustomEditText editText, String text);

    }

}
