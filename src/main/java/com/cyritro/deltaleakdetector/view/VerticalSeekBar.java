package com.cyritro.deltaleakdetector.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn upright, lowest position at the bottom, that snaps to one of numDividers evenly
 * spaced positions when released. After layout, progressValues holds the progress of each
 * position (bottom first), labelYPositions the y centre of each position (top first) and anchorX
 * the x at which labels beside the bar end.
 */
public class VerticalSeekBar extends SeekBar
{
	private static final int MAX = 1000;

	protected Context context;
	protected int numDividers = 7;
	protected int[] progressValues;
	protected int[] labelYPositions = new int[0];
	protected int anchorX;

	public VerticalSeekBar(Context context)
	{
		super(context);
		this.context = context;
		init();
	}

	public VerticalSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		init();
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	protected void init()
	{
		setMax(MAX);
	}

	public void setNumDividers(int numDividers)
	{
		this.numDividers = numDividers;
		requestLayout();
	}

	public void setProgressAndThumb(int progress)
	{
		setProgress(progress);
		// The bar is laid out sideways, so the thumb moves only when the size is applied again.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);

		int positions = Math.max(numDividers, 2);
		progressValues = new int[positions];
		labelYPositions = new int[positions];
		int top = getPaddingRight();
		int length = getHeight() - getPaddingLeft() - getPaddingRight();
		for (int i = 0; i < positions; i++)
		{
			progressValues[i] = i * MAX / (positions - 1);
			labelYPositions[positions - 1 - i] = top + length - length * i / (positions - 1);
		}
		Drawable thumb = getThumb();
		anchorX = getWidth() / 2 - (thumb != null ? thumb.getIntrinsicWidth() / 2 : 0);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!isEnabled())
		{
			return false;
		}
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				setProgressAndThumb(MAX - (int) (MAX * (event.getY() - getPaddingRight()) / (getHeight() - getPaddingLeft() - getPaddingRight())));
				break;
			case MotionEvent.ACTION_UP:
				setProgressAndThumb(nearestPosition(getProgress()));
				break;
			default:
				break;
		}
		return true;
	}

	private int nearestPosition(int progress)
	{
		if (progressValues == null)
		{
			return progress;
		}
		int nearest = progressValues[0];
		for (int value : progressValues)
		{
			if (Math.abs(value - progress) < Math.abs(nearest - progress))
			{
				nearest = value;
			}
		}
		return nearest;
	}
}
