package com.cyritro.deltaleakdetector.view;

import android.content.Context;
import android.content.DialogInterface;

import com.a.a.dialog.CustomDialog;
import com.a.a.dialog.DialogHelper.ButtonCallback;
import com.cyritro.deltaleakdetector.R;

/**
 * The app's alert dialogs, shown at once and returned. A title of -1 or null shows none. Choice
 * dialogs report the caption of the button pressed to the callback; without captions they offer
 * OK and Cancel, or OK alone when singleButton is set.
 */
public final class AlertDialogs
{
	private AlertDialogs()
	{
	}

	public static CustomDialog showTitledMessage(Context context, int title, int message)
	{
		return showChoiceDialog(context, title, message, true, true, null);
	}

	public static CustomDialog showTitledMessage(Context context, String title, String message)
	{
		return showChoiceDialog(context, title, message, true, true, null);
	}

	public static CustomDialog showChoiceDialog(Context context, int title, int message, boolean cancelable,
			boolean singleButton, ButtonCallback callback, String... buttons)
	{
		return showChoiceDialog(context, title == -1 ? null : context.getString(title), context.getString(message),
				cancelable, singleButton, callback, buttons);
	}

	public static CustomDialog showChoiceDialog(Context context, String title, String message, boolean cancelable,
			boolean singleButton, final ButtonCallback callback, String... buttons)
	{
		if (buttons.length == 0)
		{
			buttons = singleButton ? new String[] { context.getString(R.string.okay) }
					: new String[] { context.getString(R.string.okay), context.getString(R.string.cancel) };
		}
		CustomDialog.Builder builder = new CustomDialog.Builder(context, R.layout.custom_dialog_layout)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(cancelable);
		final String[] captions = buttons;
		builder.setPositiveButton(captions[0], report(callback, captions[0]));
		if (captions.length > 1)
		{
			builder.setNegativeButton(captions[1], report(callback, captions[1]));
		}
		return builder.show();
	}

	private static DialogInterface.OnClickListener report(final ButtonCallback callback, final String caption)
	{
		return new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (callback != null)
				{
					callback.onSelect(caption);
				}
			}
		};
	}
}
