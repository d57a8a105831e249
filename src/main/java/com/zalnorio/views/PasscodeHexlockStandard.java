package com.zalnorio.views;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalnorio.R;

/**
 * Shown once the built-in passcode is set: it says so and offers HexLock.
 */
public class PasscodeHexlockStandard extends PasscodeHexlockPromo {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.hexlock_text)).setText(R.string.passcode_standard_set);
        findViewById(R.id.hexlock_builtin).setVisibility(View.GONE);
    }
}
