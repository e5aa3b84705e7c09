// Stand-in for the FadingTextView library: a plain TextView showing the text it is given.
package com.tomer.fadingtextview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FadingTextView extends TextView {

    public FadingTextView(Context context) {
        super(context);
    }

    public FadingTextView(Context context, AttributeSet attrs) {
        // The texts attribute is ignored, so nothing cycles or fades.
        super(context, attrs);
    }
}
