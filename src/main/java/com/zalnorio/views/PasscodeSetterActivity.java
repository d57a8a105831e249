/*
 * Reuses the parent's input and digit check but overrides what an entered code does: the first
 * entry is remembered and the prompt changes, then a second entry either finishes or resets.
 */
package com.zalnorio.views;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.zalnorio.R;

/**
 * Sets a passcode: entered twice alike, it is returned as "passcode" and "protectedPasscode".
 */
public class PasscodeSetterActivity extends CheckPasscodeActivity {

    private Integer first;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prompt.setText(R.string.passcode_new);
    }

    @Override
    protected void onPasscodeEntered(int passcode) {
        if (first == null) {
            first = passcode;
            prompt.setText(R.string.passcode_confirm);
        } else if (first == passcode) {
            setResult(RESULT_OK, new Intent().putExtra("passcode", passcode).putExtra("protectedPasscode", passcode));
            finish();
        } else {
            first = null;
            prompt.setText(R.string.passcode_new);
            Toast.makeText(this, R.string.passcode_mismatch, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always leaves, unlike the parent, and sets no result, so the caller gets no
        // passcode.
        finish();
    }
}
