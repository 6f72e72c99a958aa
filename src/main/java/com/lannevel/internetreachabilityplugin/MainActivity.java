/*
 * Hosts a single Android screen: on creation it restores the standard activity state and sets
 * activity_main as its content view, nothing more.
 */
package com.lannevel.internetreachabilityplugin;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    private NetworkChangeReceiver mNetworkReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

}
