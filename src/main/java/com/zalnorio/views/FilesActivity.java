/*
 * Adds a single FragmentFiles on first create and, after recreation, finds the one the fragment
 * manager restored by tag, so back presses reach the live fragment first.
 */
package com.zalnorio.views;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The file manager's home: hosts FragmentFiles.
 */
public class FilesActivity extends FragmentActivity {

    private FragmentFiles files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            files = new FragmentFiles();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, files, FragmentFiles.TAG).commit();
        } else {
            files = (FragmentFiles) getSupportFragmentManager().findFragmentByTag(FragmentFiles.TAG);
        }
    }

    /** Hands the payment choice back to Home. */
    public void showPaymentOptionsDialog() {
        setResult(Home.SHOW_PAYMENT_OPTIONS_DIALOG);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The fragment gets first say on back; only when it returns false does the activity close.
        if (!files.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
