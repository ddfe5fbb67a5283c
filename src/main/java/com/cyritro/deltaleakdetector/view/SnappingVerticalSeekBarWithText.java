package com.cyritro.deltaleakdetector.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.cyritro.deltaleakdetector.AppUtils;
import com.cyritro.deltaleakdetector.R;

/**
 * A vertical seekbar that draws a text label beside each of its positions.
 */
public class SnappingVerticalSeekBarWithText extends VerticalSeekBar
{


	/**
	 * textValues and values line up index for index with the base class's progressValues.
	 */
	protected String[] textValues = new String[0];
	protected double[] values = new double[0];
	protected Paint textPaint;
	protected int textDividerGap, textSizeDp, textSizePx, dividerGapPx;
	/**
	 * -1 means nothing is pending, so a real value of -1 cannot be queued.
	 */
	protected double pendingValue = -1;


	public SnappingVerticalSeekBarWithText(Context context)
	{
		super(context);
	}

	public SnappingVerticalSeekBarWithText(Context context, AttributeSet attrs)
	{
		super(context, attrs);

	}

	public SnappingVerticalSeekBarWithText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);

		// A value set before the base class has its progressValues is kept here and applied on the
		// next layout.
		if (pendingValue != -1)
		{
			setProgressAndThumbCorrespondingToValues(pendingValue);
			// Cleared after applying so later layouts do not reset the user's choice.
			pendingValue = -1;
		}
	}

	@Override
	protected void init()
	{
		super.init();

		textDividerGap = 5;
		dividerGapPx = AppUtils.dpToPx(context, textDividerGap);
		textSizeDp = 14;
		textSizePx = AppUtils.dpToPx(context, textSizeDp);

		textPaint = new Paint();
		int textColor = ContextCompat.getColor(context, R.color.darkGrey);
		Typeface typeface = FontUtils.getTypeface(context, FontUtils.FontType.ROBOTO_REGULAR);
		textPaint.setTypeface(typeface);
		textPaint.setColor(textColor);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(textSizePx);
		textPaint.setAntiAlias(true);


	}

	public void setTextValues(String[] values)
	{
		textValues = values;
	}

	public void setmValues(double[] values)
	{
		this.values = values;
	}

	public void setTextSize(int sizeDp)
	{
		textSizeDp = sizeDp;
		textSizePx = AppUtils.dpToPx(context, textSizeDp);
		textPaint.setTextSize(textSizePx);
	}

	public void setTextDividerGap(int gap)
	{
		textDividerGap = gap;
		dividerGapPx = AppUtils.dpToPx(context, textDividerGap);
	}

	public void setProgressAndThumbCorrespondingToValues(double value)
	{
		// Kept as pending even when applied now; the next layout applies it once more and clears
		// it. Only an exact == match moves the thumb; otherwise progress stays.
		pendingValue = value;
		if (progressValues != null)
		{
			for (int x = 0; x < values.length; x++)
			{
				if (values[x] == value)
				{
					setProgressAndThumb(progressValues[x]);
					break;
				}
			}
		}
	}

	public String getCurrentTextValue()
	{
		int val = getProgress();

		int index = 0;

		// If no progress value matches, the first label is returned.
		for (int x = 0; x < progressValues.length; x++)
		{
			if (progressValues[x] == val)
			{
				index = x;
				break;
			}
		}

		return textValues[index];
	}

	public double getCurrentValue()
	{
		int progVal = getProgress();

		// The progress values are assumed to line up index for index with the values passed to setmValues.

		// Find the first index where progVal == progressValues[i]
		int i;
		for ( i = 0; i < progressValues.length; i++ )
		{
			if ( progVal == progressValues[i] )
			{
				break;
			}
		}

		// Fall back to the first value when no progress value matches
		if (i == progressValues.length)
		{
			i = 0;
		}

		// values must have at least as many entries as progressValues.
		return values[i];
	}



	// We override onDraw so that our own function have control over the VerticalSeekBar Text display
	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.save();

		// The base class provides the y center of each choice in labelYPositions
		// and the x position the labels end at in anchorX.
		Rect bounds = new Rect();

		// Labels are drawn in reverse: with three positions, the first Y gets textValues[2].
		int i = labelYPositions.length - 1;
		for (int Y : labelYPositions)
		{
			// draw text
			String text = "";
			// A position with no matching text gets an empty label.
			if (i < textValues.length)
			{
				text = textValues[i];
			}
			i--;
			textPaint.getTextBounds(text, 0, text.length(), bounds);
			int halfHeight = bounds.height() / 2;
			int gap = bounds.width() + dividerGapPx;
			// The text ends dividerGapPx left of anchorX, and adding half its height centres it
			// vertically on Y.
			canvas.drawText(text, anchorX - gap, Y + halfHeight, textPaint);
		}

		canvas.rotate(90);
		canvas.translate(getHeight(), 0);
		canvas.restore();

		// Labels are drawn first, so the bar itself is drawn over them.
		super.onDraw(canvas);
	}
}
