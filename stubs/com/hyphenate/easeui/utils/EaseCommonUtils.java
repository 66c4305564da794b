// Replacement for EaseUI's helpers (com.hyphenate.easeui.utils): unit conversion.
package com.hyphenate.easeui.utils;

import android.content.Context;
import android.util.TypedValue;

public class EaseCommonUtils {
    public static float sp2px(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }
}
