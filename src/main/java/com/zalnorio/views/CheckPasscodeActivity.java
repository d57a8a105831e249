/*
 * The OK button checks the typed text's format and hands valid numbers to onPasscodeEntered, which
 * compares them with "passcodeLockValue" in the "dm_preferences" preferences; subclasses override
 * onPasscodeEntered to change what an entered code does.
 */
package com.zalnorio.views;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnorio.R;

/**
 * Asks for the passcode: the right one lets the user in (RESULT_OK). Back leaves only when
 * the caller made it cancelable (extra "cancelable").
 */
public class CheckPasscodeActivity extends Activity {

    protected EditText input;
    protected TextView prompt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passcode);
        input = (EditText) findViewById(R.id.passcode_input);
        prompt = (TextView) findViewById(R.id.passcode_prompt);
        findViewById(R.id.passcode_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = input.getText().toString();
                input.setText("");
                // Only 4 to 9 digits pass, so parseInt cannot overflow, as 999999999 still fits an
                // int; the field is cleared first either way.
                if (typed.matches("\\d{4,9}")) {
                    onPasscodeEntered(Integer.parseInt(typed));
                } else {
                    Toast.makeText(CheckPasscodeActivity.this, R.string.passcode_too_short, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    protected void onPasscodeEntered(int passcode) {
        // -1 is the default when no passcode is stored, and a digits-only entry is never negative,
        // so no entry matches then.
        if (passcode == getSharedPreferences("dm_preferences", MODE_PRIVATE).getInt("passcodeLockValue", -1)) {
            setResult(RESULT_OK);
            finish();
        } else {
            Toast.makeText(this, R.string.passcode_wrong, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra("cancelable", false)) {
            super.onBackPressed();
        }
    }
}
