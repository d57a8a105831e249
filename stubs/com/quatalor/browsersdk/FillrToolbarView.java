/* Stand-in for the Fillr toolbar shown above the keyboard. */
package com.quatalor.browsersdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class FillrToolbarView extends LinearLayout {
    public FillrToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
