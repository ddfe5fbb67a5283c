/*
 * Shows simple message and choice dialogs from any thread: off the main thread, building and
 * showing are posted to TaskExecutor's main handler. All settings are static, so every
 * DialogHelper instance and every caller share the same style flag, theme and full-screen flag.
 * customStyle chooses between CustomDialog.Builder and the platform AlertDialog.Builder, and the
 * dialog last built is kept in currentDialog for showDialog() to display.
 */
package com.a.a.dialog;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.a.a.util.TaskExecutor;

/**
 * Helper methods for showing dialogs and less boilerplate.
 * 
 */
@TargetApi(3)
public class DialogHelper {

	public interface ButtonCallback {

		public void onSelect(String buttonTitle);
	}

	private final Context context;
	/** Whether to use the new Dialog or the default Android dialog style */
	private static boolean customStyle = false;
	/**
	 * Only the most recent dialog is held; building a new one replaces the reference without
	 * dismissing the old one.
	 */
	private static Dialog currentDialog;
	/**
	 * Passed as CustomDialog.Builder's second constructor argument, which create() treats as a
	 * layout resource; -1 selects the default dialog layout.
	 */
	private static int theme = -1;
	/**
	 * When true, showDialog() stretches the window to fill the screen.
	 */
	private static boolean fullScreen;

	public DialogHelper(Context context) {
		this.context = context;
	}

	/**
	 * Changes the shared static theme, not one local to this instance.
	 */
	public void setTheme(int theme) {
		DialogHelper.setDefaultTheme(theme);
	}

	public static void setDefaultTheme(int theme) {
		DialogHelper.theme = theme;
	}

	public static void setCustomStyle(boolean customStyle) {
		DialogHelper.customStyle = customStyle;
	}

	public static void showMessage(final Context context, final String title, final String message) {
		// Off the main thread the whole build-and-show step is posted, because Android views must
		// be created and shown on the UI thread; the call returns without waiting for the dialog.
		if (!isMainThread()) {
			mainHandler().post(new Runnable() {
				@Override
				public void run() {
					if (customStyle) {
						// A positive "OK" button with a null listener only dismisses the dialog.
						currentDialog = createCustomBuilder(context, theme, title, message).setPositiveButton("OK", null).create();
						showDialog();
					} else {
						currentDialog = createBuilder(context, title, message).setPositiveButton("OK", null).create();
						showDialog();
					}
				}
			});
		} else if (customStyle) {
			currentDialog = createCustomBuilder(context, theme, title, message).setPositiveButton("OK", null).create();
			showDialog();
		} else {
			currentDialog = createBuilder(context, title, message).setPositiveButton("OK", null).create();
			showDialog();
		}
	}

	public static void showMessage(final Context context, final int title, final int message) {
		if (!isMainThread()) {
			mainHandler().post(new Runnable() {
				@Override
				public void run() {
					// Resource strings are resolved inside the posted task, on the main thread.
					if (customStyle) {
						currentDialog = createCustomBuilder(context, theme, context.getString(title), context.getString(message)).setPositiveButton(
								"OK", null).create();
						showDialog();
					} else {
						currentDialog = createBuilder(context, context.getString(title), context.getString(message)).setPositiveButton("OK",
								null).create();
						showDialog();
					}
				}
			});
		} else if (customStyle) {
			currentDialog = createCustomBuilder(context, theme, context.getString(title), context.getString(message)).setPositiveButton("OK", null)
					.create();
			showDialog();
		} else {
			currentDialog = createBuilder(context, context.getString(title), context.getString(message)).setPositiveButton("OK", null).create();
			showDialog();
		}
	}

	private static void showDialog() {
		// Called only after currentDialog is assigned; the window size is set after show().
		currentDialog.show();
		if (fullScreen) {
			currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	public static void showChoice(final Context context, final String title, final String message, final ButtonCallback callback,
			final String... buttons) {
		// A plain message is shown when buttons is null or empty.
		if (buttons == null || buttons.length == 0) {
			showMessage(context, title, message);
		} else {// we have titles for buttons
			// As in showMessage, the dialog is both built and shown on the main thread.
			Runnable task = new Runnable() {

				@Override
				public void run() {
					if (customStyle) {
						CustomDialog.Builder builder = createCustomBuilder(context, theme, title, message);
						addButtons(builder, buttons, callback);
						currentDialog = builder.create();
					} else{ 
						AlertDialog.Builder builder = createBuilder(context, title, message);
						addButtons(builder, buttons, callback);
						currentDialog = builder.create();
					}
					showDialog();
				}
			};
			// Run directly when already on the main thread, so the dialog is shown before
			// showChoice returns.
			if (isMainThread()) {
				task.run();
			} else {
				mainHandler().post(task);
			}
		}
	}

	/**
	 * Maps titles in order to the positive, negative and neutral buttons; for example {"Save",
	 * "Discard"} gives Save as positive and Discard as negative, and either click passes its own
	 * title to callback.onSelect. More than three titles or a null callback throws
	 * IllegalStateException, raised on the main thread when the call was posted.
	 */
	private static void addButtons(CustomDialog.Builder builder, final String[] buttons, final ButtonCallback callback) {
		int length = buttons.length;
		if (length > 3) {
			throw new IllegalStateException("The dialog only allows 3 buttons, " + length + " titles for buttons were input!");
		} else {
			if (callback == null) {
				throw new IllegalStateException("Button listener cannot be null.");
			}
			builder.setPositiveButton(buttons[0], new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.onSelect(buttons[0]);
				}
			});
			if (length > 1) {
				builder.setNegativeButton(buttons[1], new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onSelect(buttons[1]);
					}
				});
				if (length > 2) {
					builder.setNeutralButton(buttons[2], new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							callback.onSelect(buttons[2]);
						}
					});
				}
			}
		}
	}

	/**
	 * Same mapping and checks as the CustomDialog overload, applied to the platform builder.
	 */
	private static void addButtons(AlertDialog.Builder builder, final String[] buttons, final ButtonCallback callback) {
		int length = buttons.length;
		if (length > 3) {
			throw new IllegalStateException("The dialog only allows 3 buttons, " + length + " titles for buttons were input!");
		} else {
			if (callback == null) {
				throw new IllegalStateException("Button listener cannot be null.");
			}
			builder.setPositiveButton(buttons[0], new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.onSelect(buttons[0]);
				}
			});
			if (length > 1) {
				builder.setNegativeButton(buttons[1], new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onSelect(buttons[1]);
					}
				});
				if (length > 2) {
					builder.setNeutralButton(buttons[2], new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							callback.onSelect(buttons[2]);
						}
					});
				}
			}
		}
	}

	private static AlertDialog.Builder createBuilder(final Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		return builder;
	}

	private static CustomDialog.Builder createCustomBuilder(final Context context, int theme, String title, String message) {
		CustomDialog.Builder builder = new CustomDialog.Builder(context, theme);
		builder.setTitle(title);
		builder.setMessage(message);
		return builder;
	}

	private static Handler mainHandler() {
		return TaskExecutor.getMainHandler();
	}

	private static boolean isMainThread() {
		// Compares threads rather than loopers, so a background thread with its own Looper still
		// counts as off the main thread.
		return Thread.currentThread() == Looper.getMainLooper().getThread();
	}
}
