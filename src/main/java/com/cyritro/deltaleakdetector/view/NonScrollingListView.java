/*
 * A ListView that measures against a very large AT_MOST height, so its measured height covers the
 * rows' total, and copies that height into its layout params.
 */
package com.cyritro.deltaleakdetector.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A listview that measures to the full height of its items, so it doesn't scroll by itself.
 */
public class NonScrollingListView extends ListView
{


	public NonScrollingListView(Context context)
	{
		super(context);
	}

	public NonScrollingListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NonScrollingListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// With AT_MOST and a huge limit, ListView's measuring adds up the heights of the rows
		// instead of stopping at a small size.
		int heightSpec = View.MeasureSpec.makeMeasureSpec(536870911, View.MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, heightSpec);
		ViewGroup.LayoutParams lp = getLayoutParams();
		// Keeping the full height in the layout params means the list never scrolls by itself; a
		// scrolling parent moves it instead.
		lp.height = getMeasuredHeight();
	}

}
