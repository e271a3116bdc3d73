package com.bribefen.adsta.example;

import android.app.Activity;
import android.os.Bundle;

// The example app: shows the AdView of its layout, configured by the meta-data of its manifest.
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    }
}
