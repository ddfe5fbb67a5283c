/*
 * Draws a ProgressBar as a ring: a full background circle, then a progress arc from the top, sized
 * by progress over max, then an optional centred title and subtitle. Every constructor runs
 * applyAttributes, which reads colours, texts, the shadow flag and the stroke width from the
 * styled attributes and sets up the four paints. onMeasure makes the view square and sets the
 * circle bounds that onDraw uses; until the first measure those bounds are all zero. The setters
 * change state and then invalidate to redraw.
 */
package com.cyritro.deltaleakdetector.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.Styleables;

public class CircularProgressBar extends ProgressBar
{


	// Bounds of the circle shape for drawing
	private final RectF boundsRect = new RectF();
	private final Paint progressPaint = new Paint();
	private final Paint backgroundPaint = new Paint();
	private final Paint titlePaint = new Paint();
	private final Paint subtitlePaint = new Paint();
	private String title = "";
	private String subTitle = "";
	private int strokeWidth = 150;
	private boolean hasShadow = true;
	private int shadowColor = Color.BLACK;




	public void applyAttributes(AttributeSet attrs, int defStyle)
	{
		// On hardware-accelerated views, older Android versions do not draw paint shadow layers on
		// shapes, so the view renders in software.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		TypedArray a = getContext().obtainStyledAttributes(attrs, Styleables.CircularProgressStyleable.CircularProgressBar, defStyle, 0);
		Resources res = getResources();

		// Attributes are read by index: 0 is the shadow flag, 1 the progress colour, 2 the
		// background colour, 3 the title, 4 the title colour, 5 the subtitle, 6 the subtitle
		// colour and 7 the stroke width.
		hasShadow = a.getBoolean(0, true);

		// Initialize the paints
		String s = a.getString(1);
		if (s == null)
		{
			progressPaint.setColor(res.getColor(R.color.green));
		}
		else
		{
			// Color.parseColor throws IllegalArgumentException for a colour string it cannot
			// parse, so a malformed attribute makes construction fail.
			progressPaint.setColor(Color.parseColor(s));
		}
		s = a.getString(2);
		if (s == null)
		{
			backgroundPaint.setColor(res.getColor(R.color.darkGrey));
		}
		else
		{
			backgroundPaint.setColor(Color.parseColor(s));
		}


		s = a.getString(4);
		if (s == null)
		{
			titlePaint.setColor(res.getColor(R.color.circular_progress_default_title));
		}
		else
		{
			titlePaint.setColor(Color.parseColor(s));
		}
		s = a.getString(6);
		if (s == null)
		{
			subtitlePaint.setColor(res.getColor(R.color.circular_progress_default_subtitle));
		}
		else
		{
			subtitlePaint.setColor(Color.parseColor(s));
		}


		s = a.getString(3);
		if (s != null)
		{
			title = s;
		}
		s = a.getString(5);
		if (s != null)
		{
			subTitle = s;
		}
		// The stroke is centred on the bounds. With the default of 150 px, 75 px of it lies
		// outside the circle, inside the 150 px margin that onMeasure leaves.
		strokeWidth = a.getInt(7, 150);
		a.recycle();

		progressPaint.setAntiAlias(true);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(strokeWidth);

		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setStyle(Paint.Style.STROKE);
		backgroundPaint.setStrokeWidth(strokeWidth);

		titlePaint.setTextSize(60);
		titlePaint.setStyle(Paint.Style.FILL);
		titlePaint.setAntiAlias(true);
		titlePaint.setTypeface(Typeface.create("Roboto-Thin", Typeface.NORMAL));
		titlePaint.setShadowLayer(0.1f, 0f, 1f, Color.GRAY);

		subtitlePaint.setTextSize(20);
		subtitlePaint.setStyle(Paint.Style.FILL);
		subtitlePaint.setAntiAlias(true);
		subtitlePaint.setTypeface(Typeface.create("Roboto-Thin", Typeface.BOLD));
	}



	public CircularProgressBar(Context context)
	{
		super(context);

		applyAttributes(null, 0);
	}

	public CircularProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		applyAttributes(attrs, 0);
	}

	public CircularProgressBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		applyAttributes(attrs, defStyle);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		// Draw the background of the circle
		canvas.drawArc(boundsRect, 0, 360, false, backgroundPaint);

		float progress = getProgress();
		float max = getMax();
		float sweepAngle = 0;
		if (max > 0)
		{
			// Example: progress 25 of max 100 gives 0.25 * 360 = 90 degrees, a quarter ring
			// clockwise from the top. A max of 0 leaves the sweep at 0 instead of dividing by
			// zero.
			sweepAngle = ((float)progress / max) * 360.0f;
		}

		if (hasShadow)
		{
			// The shadow is set again on every draw, so setHasShadow and setShadow take effect
			// after their invalidate.
			progressPaint.setShadowLayer(3f, 0f, 1f, shadowColor);
		}
		else
		{
			progressPaint.clearShadowLayer();
		}

		canvas.drawArc(boundsRect, 270, sweepAngle, false, progressPaint);

		if (!TextUtils.isEmpty(title))
		{
			int xPos = (int)(getMeasuredWidth() / 2 - (titlePaint.measureText(title) / 2));
			int yPos = getMeasuredHeight() / 2;
			// Ascent is negative and descent positive, so this is the ascent's size minus the
			// descent. For example, ascent -50 and descent 12 give 38, which serves as the line
			// step.
			float height = Math.abs(titlePaint.descent() + titlePaint.ascent());

			if (TextUtils.isEmpty(subTitle))
			{
				// Because we don't have a subtitle, re-adjust the yPos so the title is in the center
				// vertically, just like it's centered horizontally.
				yPos = (int)(yPos + height / 2);
			}
			canvas.drawText(title, xPos, yPos, titlePaint);
			// Now update the position to draw the subtitle below it
			xPos = (int)(getMeasuredWidth() / 2 - (subtitlePaint.measureText(subTitle) / 2));
			yPos = (int)(yPos + height);
			canvas.drawText(subTitle, xPos, yPos, subtitlePaint);
		}

		// The base ProgressBar draws last, so anything it paints lands on top of the ring and the
		// text.
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Example: width 600 and height 800 give min 600, a 600x600 view, and circle bounds from
		// 150 to 450.
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int min = Math.min(width, height);
		// fixed 150px margin around the circle
		setMeasuredDimension(min, min);
		boundsRect.set(150, 150, min - 150, min - 150);
	}

	@Override
	public synchronized void setProgress(int progress)
	{
		super.setProgress(progress);
		invalidate();
	}

	/**
	 * The setters and onDraw lock the same monitor, so a change made from another thread cannot
	 * interleave with a draw in progress.
	 */
	public synchronized void setSubTitle(String text)
	{
		subTitle = text;
		invalidate();
	}

	public synchronized void setSubTitleColor(int color)
	{
		subtitlePaint.setColor(color);
		invalidate();
	}

	public synchronized void setTitleColor(int color)
	{
		titlePaint.setColor(color);
		invalidate();
	}

	public synchronized void setShadow(int color)
	{
		shadowColor = color;
		invalidate();
	}

	public String getTitle()
	{
		return title;
	}

	public synchronized void setTitle(String value)
	{
		title = value;
		invalidate();
	}

	public boolean getHasShadow()
	{
		return hasShadow;
	}

	public synchronized void setHasShadow(boolean value)
	{
		hasShadow = value;
		invalidate();
	}




}
