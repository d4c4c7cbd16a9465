package helper;

import android.content.Context;

/**
 * The app's font scale and the ratio the tips page scales its text by.
 */
public final class FontScaleUtil {
    private FontScaleUtil() {
    }

    public static float getFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale;
    }

    /** The page's text ratio for a font scale; an unset scale reads as 1. */
    public static float getScaleRatio(float fontScale) {
        return fontScale > 0 ? fontScale : 1f;
    }
}
