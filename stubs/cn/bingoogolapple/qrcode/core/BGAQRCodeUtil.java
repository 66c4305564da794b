// Replacement for BGAQRCode's BGAQRCodeUtil (cn.bingoogolapple.qrcode.core): the debug-log switch and dp -> px.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.util.TypedValue;

/**
 * Static debug flag and dp-to-pixel conversion, rounding positive results.
 */
public class BGAQRCodeUtil {
    private static boolean sDebug;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static boolean isDebug() {
        return sDebug;
    }

    public static int dp2px(Context context, float dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()) + 0.5f);
    }
}
