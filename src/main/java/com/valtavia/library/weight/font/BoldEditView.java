/*
 * Makes an edit field render its text in bold wherever it is used.
 */
package com.valtavia.library.weight.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/** EditText drawn in bold weight. */
public class BoldEditView extends AppCompatEditText {
    public BoldEditView(Context context) {
        this(context, null);
    }

    public BoldEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The two-argument setTypeface keeps the family set from XML and adds bold, synthesising
        // it when the family has no bold face.
        setTypeface(getTypeface(), Typeface.BOLD);
    }
}
