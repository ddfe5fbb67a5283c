package com.cyritro.deltaleakdetector.view;

import android.app.Activity;

import com.a.a.dialog.CustomDialog;
import com.a.a.dialog.DialogHelper.ButtonCallback;
import com.cyritro.deltaleakdetector.R;

/**
 * Tells the user that the Bluetooth link to the detector was lost during setup; its one button
 * hands back to the screen, which returns to the dashboard.
 */
public final class DisconnectDialog
{
	public interface Listener
	{
		void onClose();
	}

	private DisconnectDialog()
	{
	}

	public static CustomDialog show(Activity activity, final Listener listener)
	{
		return AlertDialogs.showChoiceDialog(activity, R.string.device_disconnected_title, R.string.device_disconnected,
				false, true, new ButtonCallback()
				{
					@Override
					public void onSelect(String button)
					{
						listener.onClose();
					}
				});
	}
}
