package com.a.a.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Collection of useful utils and helpers relating to android views.
 * 
 * 
 */
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public final class ViewUtils
{

	/**
	 * Hides a view.
	 */
	public static void hide(View view)
	{
		// GONE also frees the view's layout space, unlike INVISIBLE.
		view.setVisibility(View.GONE);
	}

	/**
	 * Shows a view
	 */
	public static void show(View view)
	{
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Find a view on a view's hierarchy
	 * 
	 * @param id
	 *            The View id
	 * @param parent
	 *            The parent of the view hierarchy to search on
	 * @return The corresponding View
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T findView(int id, View parent)
	{
		// Unchecked cast: a wrong T fails with ClassCastException at the caller; a missing id
		// gives null.
		return (T) parent.findViewById(id);
	}

	/**
	 * Find a view on an activity's view hierarchy
	 * 
	 * @param id
	 *            The View id
	 * @param activity
	 *            The parent activity hierarchy to search on
	 * @return The corresponding View
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T findViewInActivity(int id, Activity activity)
	{
		// Same as findView; null if the activity's content has no such id.
		return (T) activity.findViewById(id);
	}

	/**
	 * Inflates the layout resource id without a root view.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T inflateLayout(Activity activity, int layoutId)
	{
		// With a null root, layout_* attributes on the layout's root element are ignored.
		return (T) LayoutInflater.from(activity).inflate(layoutId, null);
	}

	/**
	 * Hides the soft keyboard present in the screen.
	 */
	public static void hideKeyboard(Context context, View parent)
	{
		// parent is used only for its window token.
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Flag 0 hides the keyboard however it was shown.
		imm.hideSoftInputFromWindow(parent.getWindowToken(), 0);
	}
}
