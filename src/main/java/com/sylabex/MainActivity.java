package com.sylabex;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The launcher screen, opened by a seller notification and by the keyboard's login prompt. The
 * React Native screens it would host are drawn by JavaScript, which this build does not carry.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView label = new TextView(this);
        label.setText(getApplicationInfo().loadLabel(getPackageManager()));
        setContentView(label);
    }
}
