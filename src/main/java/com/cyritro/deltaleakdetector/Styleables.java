package com.cyritro.deltaleakdetector;

/**
 * Attribute arrays read by the app's custom views. aapt makes R.styleable; these names are the
 * ones the views use.
 */
public final class Styleables {

    private Styleables() {
    }

    public static final class CircularProgressStyleable {

        private CircularProgressStyleable() {
        }

        /**
         * Indices: 0 cpb_hasShadow, 1 cpb_progressColor, 2 cpb_backgroundColor, 3 cpb_title,
         * 4 cpb_titleColor, 5 cpb_subtitle, 6 cpb_subtitleColor, 7 cpb_strokeWidth
         * (res/values/attrs.xml declares them in this order).
         */
        public static final int[] CircularProgressBar = R.styleable.CircularProgressBar;
    }
}
