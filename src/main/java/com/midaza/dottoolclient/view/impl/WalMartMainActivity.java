/*
 * Shows a fixed layout resource when created and adds no state, listeners or other lifecycle
 * handling of its own.
 */
package com.midaza.dottoolclient.view.impl;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.midaza.dottoolclient.R;

public class WalMartMainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wal_mart_main);
    }
}
