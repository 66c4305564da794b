/*
 * Keeps a single spinner dialog in static fields shared across the app. The dialog, its message
 * view and the owning context are set together when built and cleared together, either by dismiss
 * or by the dialog's own dismiss listener. A non-null dialog means the slot is taken by owner.
 */
package com.valtavia.library.weight.loading;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The one "please wait" dialog: a spinner over an optional message. show() for another context
 * closes the old one first; dismiss(context) closes it only for the context that showed it.
 */
public class LoadingDialog {
    private static Dialog dialog;
    private static TextView msgView;
    /**
     * Compared by identity, so only the exact same Context object counts as the owner.
     */
    private static Context owner;

    public static void show(Context context, String msg, boolean touchOutside, boolean cancelable) {
        // Skips a missing context or an activity already finishing, so no dialog is attached to a
        // closing window.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        // The old dialog was built on the old context, so it is closed and rebuilt for the new
        // owner.
        if (dialog != null && owner != context) {
            dismiss(owner);
        }
        if (dialog == null) {
            // Sizes are dp scaled by density. At density 3, the padding is 60px, the minimum width
            // 300px, the corner radius 24px and the text gap 30px.
            float d = context.getResources().getDisplayMetrics().density;
            LinearLayout box = new LinearLayout(context);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            int p = (int) (20 * d);
            box.setPadding(p, p, p, p);
            box.setMinimumWidth((int) (100 * d));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xCC000000);
            bg.setCornerRadius(8 * d);
            box.setBackground(bg);
            box.addView(new ProgressBar(context));
            msgView = new TextView(context);
            msgView.setTextColor(Color.WHITE);
            msgView.setPadding(0, (int) (10 * d), 0, 0);
            box.addView(msgView);
            Dialog dlg = new Dialog(context);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.setContentView(box);
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // A transparent window and zero dim mean only the rounded box is visible, and the
            // screen behind is not darkened.
            dlg.getWindow().setDimAmount(0f);
            // A cancel by the user also frees the slot.
            dlg.setOnDismissListener(di -> {
                // The identity check stops a late callback from an older dialog from clearing a
                // newer one that already took the slot.
                if (dialog == di) {
                    dialog = null;
                    owner = null;
                }
            });
            dialog = dlg;
            owner = context;
        }
        // The text and flags are reapplied on every call, even when the dialog is reused. An empty
        // or null msg hides the text so only the spinner shows.
        msgView.setText(msg);
        msgView.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
        dialog.setCanceledOnTouchOutside(touchOutside);
        dialog.setCancelable(cancelable);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public static void dismiss(Context context) {
        // A call from any other context is ignored, so one screen cannot close another screen's
        // spinner.
        if (dialog != null && owner == context) {
            Dialog d = dialog;
            // The fields are cleared before dismissing, so the dismiss listener then finds dialog
            // != di and does nothing.
            dialog = null;
            owner = null;
            if (d.isShowing()) {
                d.dismiss();
            }
        }
    }
}
