package com.valtavia.library.weight.font;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** TextView drawn in medium weight (a thin stroke over the regular face). */
public class MediumTextView extends AppCompatTextView {
    public MediumTextView(Context context) {
        this(context, null);
    }

    public MediumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        getPaint().setStrokeWidth(0.6f);
    }

    /** Pairs with setLinkTextColor(int), so Kotlin can write linkTextColor = ... */
    public int getLinkTextColor() {
        return getLinkTextColors() == null ? 0 : getLinkTextColors().getDefaultColor();
    }
}
