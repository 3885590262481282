package com.selvivan.glide.activities;

import android.os.Bundle;
import android.view.WindowManager;

/**
 * A screen without status bar or action bar (the camera).
 */
public class BaseFullScreenActivity extends BaseAppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }
}
