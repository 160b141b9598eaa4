package com.mivorio.dev633959.app858346;

/**
 * Attribute sets of the app's own views, as aapt makes them in R.styleable.
 */
public final class AppStyleables
{
    private AppStyleables()
    {
    }

    public static final class StyleableAttributes
    {
        /**
         * 0 fitMode (1 width, 2 height), 1 heightRatio, 2 ratioView, 3 widthRatio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private StyleableAttributes()
        {
        }
    }
}
