/*
 * Lets the user pan and zoom a chosen image behind a fixed-ratio capture region, then returns the
 * crop as a saved file path. onManagerCreate uses Glide to load the "picture_uri" extra into a
 * PanZoomImageView. It registers the overlay as the capture region "HomeCapture" and resizes the
 * overlay's height after the first layout pass. Use Photo reads the bitmap under that key and
 * saves it as PNG under captureName. Both exits go through finishWithResult, which returns the
 * path in the "cropped_photo_path" extra. The model listens only for NoOpEvent, and handleEvent
 * consumes nothing.
 */
package com.cyritro.deltaleakdetector.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.a.a.event.Event;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.ImageUtils;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.events.NoOpEvent;
import com.cyritro.deltaleakdetector.model.EditHomeImageNavigation;
import com.cyritro.deltaleakdetector.view.PanZoomImageView;

import java.io.File;

public class PictureCropActivity extends BaseActivity<EditHomeImageNavigation>
{

    private String captureName;
    private PanZoomImageView cropView;
    private RelativeLayout overlayView;

    @Override
    public void onManagerCreate(Bundle state)
    {

        super.onManagerCreate(state);

        if (!restoredFromBundle) {
            setContentView(R.layout.activity_picture_crop);
            final View content = findViewById(android.R.id.content);

            Uri profilePictureUri = getIntent().getParcelableExtra("picture_uri");

            // The current time in milliseconds is appended so repeated crops for one home get
            // distinct names, for example "Kitchen_" followed by the millis. A missing "home_name"
            // extra gives a name starting with "null_".
            captureName = getIntent().getStringExtra("home_name") + "_" + System.currentTimeMillis();

            cropView = (PanZoomImageView) ViewUtils.findViewInActivity(R.id.touchImageView, PictureCropActivity.this);

            // A custom ViewTarget puts the loaded drawable straight onto the pan-zoom view instead
            // of using Glide's default view handling.
            Glide.with(this).load(profilePictureUri).into(new ViewTarget<PanZoomImageView, GlideDrawable>(cropView) {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation)
                {
                    cropView.setImageDrawable(resource);
                }
            });

            overlayView = (RelativeLayout) ViewUtils.findViewInActivity(R.id.outerCaptureRegionView, PictureCropActivity.this);

            // The key "HomeCapture" must match the key used with getCapturedBitmaps in the Use
            // Photo handler.
            cropView.addCaptureRegion("HomeCapture", overlayView);
            cropView.setOverlayView(overlayView);

            ViewTreeObserver vto = content.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout()
                    {
                        // The listener removes itself first so it runs only once; otherwise the
                        // setLayoutParams call below would trigger another layout pass and run it
                        // again. Height is the overlay width divided by 2.1333334, so a width of
                        // 1080 gives a height of 506 after truncation.
                        content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // size the capture region to the home image aspect ratio
                        int width = overlayView.getWidth();
                        ViewGroup.LayoutParams params = overlayView.getLayoutParams();
                        params.width = width;
                        params.height = (int) (((float)width) / 2.1333334F);
                        overlayView.setLayoutParams(params);
                        content.requestLayout();
                    }
                });
            }

            ((TextView) ViewUtils.findViewInActivity(R.id.usePhotoButton, PictureCropActivity.this)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    Bitmap cropped = (Bitmap) cropView.getCapturedBitmaps().get("HomeCapture");
                    String format = "png";
                    Bitmap.CompressFormat compressFormat = ImageUtils.getCompressFormat(format);

                    File f = ImageUtils.saveBitmap(PictureCropActivity.this, cropped, captureName, compressFormat);

                    // If saveBitmap returns null, the result is still RESULT_OK but carries an
                    // empty path.
                    String outputPath = (f == null) ? "" : f.getAbsolutePath();

                    finishWithResult(RESULT_OK, outputPath);
                }
            });

            ((TextView) ViewUtils.findViewInActivity(R.id.cancelButton, PictureCropActivity.this)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    finishWithResult(RESULT_CANCELED, "");
                }
            });

            model = new EditHomeImageNavigation(this);
            model.addClassListener(NoOpEvent.class, this);
        }
    }

    @Override
    protected boolean handleEvent(Event event)
    {
        return false;
    }

    /**
     * Every exit passes through here, so the caller always receives the "cropped_photo_path"
     * extra, which is empty on cancel. System.gc is requested after finish.
     */
    private void finishWithResult(int resultCode, String outputPath)
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("cropped_photo_path", outputPath);
        setResult(resultCode, returnIntent);
        finish();
        System.gc();
    }

    /**
     * Back is treated like Cancel: RESULT_CANCELED with an empty path.
     */
    @Override
    public void onBackPressed()
    {
        finishWithResult(RESULT_CANCELED, "");
    }
}
