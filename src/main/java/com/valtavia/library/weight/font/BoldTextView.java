/*
 * Makes a text label render in bold wherever it is used.
 */
package com.valtavia.library.weight.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** TextView drawn in bold weight. */
public class BoldTextView extends AppCompatTextView {
    public BoldTextView(Context context) {
        this(context, null);
    }

    public BoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The two-argument setTypeface keeps the family set from XML and adds bold, synthesising
        // it when the family has no bold face.
        setTypeface(getTypeface(), Typeface.BOLD);
    }
}
