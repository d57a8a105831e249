/*
 * Offers two buttons: one sends the user to the HexLock app through Home, the other opens
 * SettingsActivity on its passcode action; either way this screen finishes, so it is not left
 * behind.
 */
package com.zalnorio.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalnorio.R;

/**
 * Promotes the HexLock app; the built-in passcode stays offered.
 */
public class PasscodeHexlockPromo extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passcode_hexlock);
        findViewById(R.id.hexlock_install).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Home.showOtherMindgeekApp(PasscodeHexlockPromo.this, "com.liquidum.hexlock", "settings");
                finish();
            }
        });
        findViewById(R.id.hexlock_builtin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TOP removes activities above an existing SettingsActivity instead of
                // stacking another copy on top.
                startActivity(new Intent(PasscodeHexlockPromo.this, SettingsActivity.class)
                        .putExtra(SettingsActivity.ACTION, "passcode").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
        });
    }
}
