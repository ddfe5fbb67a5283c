package com.cyritro.deltaleakdetector.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ImageView the user pans with one finger and zooms with two. The overlay view (a view laid over
 * this one, such as a crop frame) must stay covered by the image: the image can't be zoomed out or
 * moved so far that part of the overlay shows no picture. Without an overlay the whole image stays
 * in view. Capture regions are views over this one, each under a name; getCapturedBitmaps returns
 * the picture under each region as shown.
 */
public class PanZoomImageView extends ImageView
{
    /**
     * Largest zoom, as a multiple of the smallest allowed scale.
     */
    private static final float MAX_ZOOM = 5f;

    private static final int NO_POINTER = -1;

    private Matrix imageMatrix;
    private Map<String, View> captureRegions;
    private View overlayView;
    private ScaleGestureDetector scaleDetector;
    private float lastTouchX;
    private float lastTouchY;
    private int activePointerId = NO_POINTER;

    public PanZoomImageView(Context context)
    {
        super(context);
        init(context);
    }

    public PanZoomImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public PanZoomImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        imageMatrix = new Matrix();
        captureRegions = new LinkedHashMap<>();
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        setScaleType(ScaleType.MATRIX);
        fitImage();
    }

    public void addCaptureRegion(String name, View region)
    {
        captureRegions.put(name, region);
    }

    public void setOverlayView(View overlay)
    {
        overlayView = overlay;
        // The overlay may be laid out after this view or resized later (the crop screen sizes it
        // after the first layout): a new size starts the image again, a move only re-applies the
        // limits.
        overlay.addOnLayoutChangeListener(new OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
                {
                    fitImage();
                }
                else
                {
                    applyLimits();
                }
            }
        });
        applyLimits();
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * The picture under each capture region, by region name, at the size the region has on
     * screen. A region that has no size yet, or any region while there is no image, is left out.
     */
    public Map<String, Bitmap> getCapturedBitmaps()
    {
        Map<String, Bitmap> captured = new HashMap<>();
        Drawable drawable = getDrawable();
        if (drawable == null)
        {
            return captured;
        }
        for (Map.Entry<String, View> entry : captureRegions.entrySet())
        {
            RectF region = boundsOf(entry.getValue());
            int width = Math.round(region.width());
            int height = Math.round(region.height());
            if (width <= 0 || height <= 0)
            {
                continue;
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Same transform as ImageView's own drawing, shifted so the region's corner is 0,0.
            canvas.translate(getPaddingLeft() - region.left, getPaddingTop() - region.top);
            canvas.concat(imageMatrix);
            drawable.draw(canvas);
            captured.put(entry.getKey(), bitmap);
        }
        return captured;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (getDrawable() == null)
        {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
            {
                int index = event.findPointerIndex(activePointerId);
                if (index >= 0)
                {
                    float x = event.getX(index);
                    float y = event.getY(index);
                    if (!scaleDetector.isInProgress())
                    {
                        imageMatrix.postTranslate(x - lastTouchX, y - lastTouchY);
                        applyLimits();
                    }
                    lastTouchX = x;
                    lastTouchY = y;
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            {
                // When the dragging finger lifts, the drag continues with another one.
                int index = event.getActionIndex();
                if (event.getPointerId(index) == activePointerId)
                {
                    int newIndex = index == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newIndex);
                    lastTouchX = event.getX(newIndex);
                    lastTouchY = event.getY(newIndex);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = NO_POINTER;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Starts a new image at the larger of "whole image in view" and the smallest scale that
     * covers the overlay, centred in the view.
     */
    private void fitImage()
    {
        Drawable drawable = getDrawable();
        // ImageView's constructor may set an image before init has run.
        if (imageMatrix == null || drawable == null || getWidth() == 0 || getHeight() == 0)
        {
            return;
        }
        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();
        if (imageWidth <= 0 || imageHeight <= 0)
        {
            return;
        }
        float viewWidth = contentWidth();
        float viewHeight = contentHeight();
        float scale = Math.max(Math.min(viewWidth / imageWidth, viewHeight / imageHeight), minScale());
        imageMatrix.reset();
        imageMatrix.postScale(scale, scale);
        imageMatrix.postTranslate((viewWidth - imageWidth * scale) / 2f, (viewHeight - imageHeight * scale) / 2f);
        applyLimits();
    }

    /**
     * The smallest scale: the image just covers the overlay, or just fits the view when there is
     * no overlay with a size.
     */
    private float minScale()
    {
        Drawable drawable = getDrawable();
        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();
        RectF overlay = overlayBounds();
        if (overlay != null)
        {
            return Math.max(overlay.width() / imageWidth, overlay.height() / imageHeight);
        }
        return Math.min(contentWidth() / imageWidth, contentHeight() / imageHeight);
    }

    /**
     * Keeps the scale between the smallest and MAX_ZOOM times it, then moves the image so it
     * covers the overlay, or, without one, so it stays in view (centred along a side where it is
     * smaller than the view).
     */
    private void applyLimits()
    {
        Drawable drawable = getDrawable();
        if (imageMatrix == null || drawable == null || drawable.getIntrinsicWidth() <= 0
                || drawable.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0)
        {
            return;
        }
        RectF overlay = overlayBounds();
        RectF target = overlay != null ? overlay : new RectF(0, 0, contentWidth(), contentHeight());

        float min = minScale();
        float scale = currentScale();
        if (scale < min || scale > min * MAX_ZOOM)
        {
            float wanted = scale < min ? min : min * MAX_ZOOM;
            imageMatrix.postScale(wanted / scale, wanted / scale, target.centerX(), target.centerY());
        }

        RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageMatrix.mapRect(image);
        imageMatrix.postTranslate(shift(image.left, image.right, target.left, target.right),
                shift(image.top, image.bottom, target.top, target.bottom));
        setImageMatrix(imageMatrix);
    }

    /**
     * The move along one axis that brings [start, end] over [targetStart, targetEnd], or centres
     * it there when it is the shorter of the two.
     */
    private static float shift(float start, float end, float targetStart, float targetEnd)
    {
        if (end - start < targetEnd - targetStart)
        {
            return (targetStart + targetEnd) / 2f - (start + end) / 2f;
        }
        if (start > targetStart)
        {
            return targetStart - start;
        }
        if (end < targetEnd)
        {
            return targetEnd - end;
        }
        return 0f;
    }

    private float currentScale()
    {
        float[] values = new float[9];
        imageMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * The overlay's bounds in the image's coordinates (this view's, less its padding), or null
     * without an overlay that has a size.
     */
    private RectF overlayBounds()
    {
        if (overlayView == null || overlayView.getWidth() == 0 || overlayView.getHeight() == 0)
        {
            return null;
        }
        RectF bounds = boundsOf(overlayView);
        bounds.offset(-getPaddingLeft(), -getPaddingTop());
        return bounds;
    }

    /**
     * Where another view lies over this one, in this view's coordinates.
     */
    private RectF boundsOf(View other)
    {
        int[] mine = new int[2];
        int[] theirs = new int[2];
        getLocationInWindow(mine);
        other.getLocationInWindow(theirs);
        float left = theirs[0] - mine[0];
        float top = theirs[1] - mine[1];
        return new RectF(left, top, left + other.getWidth(), top + other.getHeight());
    }

    private float contentWidth()
    {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private float contentHeight()
    {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            float factor = detector.getScaleFactor();
            imageMatrix.postScale(factor, factor, detector.getFocusX() - getPaddingLeft(),
                    detector.getFocusY() - getPaddingTop());
            applyLimits();
            return true;
        }
    }
}
