package com.cyritro.deltaleakdetector.view;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * The app's typefaces: the system's Roboto family, by weight.
 */
public final class FontUtils
{
	public enum FontType
	{
		ROBOTO_REGULAR("sans-serif"),
		ROBOTO_MEDIUM("sans-serif-medium");

		private final String family;

		FontType(String family)
		{
			this.family = family;
		}
	}

	private FontUtils()
	{
	}

	public static Typeface getTypeface(Context context, FontType type)
	{
		return Typeface.create(type.family, Typeface.NORMAL);
	}

	public static void applyFont(TextView view, FontType type)
	{
		view.setTypeface(getTypeface(view.getContext(), type));
	}
}
