package com.valtavia.library.weight.font;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/** Button drawn in medium weight (a thin stroke over the regular face). */
public class MediumButton extends AppCompatButton {
    public MediumButton(Context context) {
        this(context, null);
    }

    public MediumButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        getPaint().setStrokeWidth(0.6f);
    }
}
