package com.a.a.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.a.a.event.Event;
import com.a.a.event.EventBus;

/**
 * Binds view clicks and text changes so that they post
 * {@link com.a.a.event.Event} objects to the EventBus as the user
 * interacts with the UI.
 */
public class ViewBinder {

    public static <E extends Enum> void bindClick(View clickProducer, E eventType) {
        // The cast passes null as the varargs array itself rather than as a one-element array. The
        // builder then starts with no arguments.
        bindClick(clickProducer, eventType, (Object[]) null);
    }

    public static <E extends Enum> void bindClick(View clickProducer, E eventType, Object... args) {
        Event.Builder b = new Event.Builder(eventType, args);
        bindClick(clickProducer, b);
    }

    /**
     * The same builder instance is posted on every click.
     */
    public static void bindClick(View clickProducer, final Event.Builder b) {
        clickProducer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dispatchEvent(b);
            }
        });
    }

    public static <E extends Enum> void bindTextChange(TextView editText, E e) {
        bindTextChange(editText, e, (Object[]) null);
    }

    public static <E extends Enum> void bindTextChange(TextView editText, E e, Object... args) {
        Event.Builder b = new Event.Builder(e, args);
        bindTextChange(editText, b);
    }

    public static <E extends Enum> void bindTextChange(TextView editText, final Event.Builder builder) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A null sequence is sent as "" so that the first argument is never null.
                String text = s == null ? "" : s.toString();
                // The current text goes in front of any arguments given when binding, for this
                // event only.
                builder.prependArg(text);
                dispatchEvent(builder);
                builder.removeFirstArg();
            }

            @Override public void afterTextChanged(Editable s) {}
        });
    }

    /*
     * Send the builder!
     */
    private static void dispatchEvent(Event.Builder builder) {
        EventBus.getInstance().postProducer(builder);
    }

}
