/*
 * Lets subclasses build bottom sheets with the default sheet theme or with a given theme resource
 * id, adding no behaviour of its own.
 */
package com.valtavia.library.utils.dialog;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/** Root of the app's bottom sheets. */
public abstract class BaseBottomSheetDialog extends BottomSheetDialog {
    public BaseBottomSheetDialog(Context context) {
        super(context);
    }

    public BaseBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }
}
