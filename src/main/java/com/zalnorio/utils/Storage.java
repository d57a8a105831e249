package com.zalnorio.utils;

import android.content.Context;

import com.zalnorio.R;

public class Storage {

    /** The storages downloads can go to: 0 internal, 1 external. */
    public static CharSequence[] getStorageOptions(Context context) {
        return context.getResources().getTextArray(R.array.storagetype);
    }
}
