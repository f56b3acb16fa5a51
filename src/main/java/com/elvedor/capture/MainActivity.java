/*
 * Android entry activity; registers ScanPlugin before super.onCreate so the Capacitor bridge
 * includes it at startup.
 */
package com.elvedor.capture;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ScanPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
