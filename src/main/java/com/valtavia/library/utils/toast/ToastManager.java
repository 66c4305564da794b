package com.valtavia.library.utils.toast;

import android.content.Context;
import android.widget.Toast;

public class ToastManager {
    public static void showShortText(Context context, String text) {
        showTextDuration(context, text, Toast.LENGTH_SHORT);
    }

    /** duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG. Empty texts and a null context show nothing. */
    public static void showTextDuration(Context context, String text, int duration) {
        if (context == null || text == null || text.isEmpty()) {
            return;
        }
        Toast.makeText(context.getApplicationContext(), text, duration).show();
    }
}
