/*
 * Small view helpers: null-safe visibility, night-mode detection from the configuration, and the
 * ROM's image night-mode switch via reflection.
 */
package helper;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;

import com.vivo.tipshelper.util.common.ReflectUtil;

public final class ViewUtil {
    private ViewUtil() {
    }

    /** Null-safe setVisibility. */
    public static void setViewVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public static boolean isUnderNightMode(Context context) {
        // The mask isolates the night bits, so UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED both
        // give false.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Whether the ROM may recolour the image in night mode. */
    public static void setImageNightMode(ImageView view, boolean enable) {
        // true maps to 1 and false to 0; where the ROM lacks the method, the call only logs.
        ReflectUtil.setViewNightMode(view, enable ? 1 : 0);
    }
}
