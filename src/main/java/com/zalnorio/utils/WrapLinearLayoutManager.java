/*
 * Adds nothing to LinearLayoutManager: its one constructor passes every argument straight to the
 * parent.
 */
package com.zalnorio.utils;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class WrapLinearLayoutManager extends LinearLayoutManager {

    public WrapLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
