/*
 * A support SwipeRefreshLayout with a refreshEnabled switch that defaults to true. While the
 * switch is false, onInterceptTouchEvent returns false, so the layout never takes touches away
 * from its child. setRefreshEnabled flips the switch at any time, and the change applies to the
 * next intercepted event.
 */
package com.cyritro.deltaleakdetector.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout
{


	private boolean refreshEnabled = true;

	public SwipeRefreshLayout(Context context)
	{
		super(context);
	}

	public SwipeRefreshLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Do nothing with the touch event if this is disabled
		if (!refreshEnabled)
		{
			return false;
		}
		else
		{
			return super.onInterceptTouchEvent(ev);
		}

	}

	public void setRefreshEnabled(boolean enable)
	{
		refreshEnabled = enable;
	}

}
