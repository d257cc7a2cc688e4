/*
 * The Unity player activity that hands itself to BleManager. The activity is stored before
 * fileStart and startBle run, so both calls can reach it.
 */
package com.rennovex.math;

import android.os.Bundle;

import com.rennovex.math.manager.BleManager;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The app's start: hands itself to BleManager and sets it going; at destroy BleManager
 * unregisters its receiver and unbinds BleService.
 */
public class MainActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BleManager.getInstance().mainActivity = this;
        BleManager.getInstance().fileStart();
        BleManager.getInstance().startBle();
    }

    @Override
    protected void onDestroy() {
        // BleManager is stopped before the Unity player tears itself down.
        BleManager.getInstance().stopBle();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // BleManager answers its own request (100) and hands every other code back here.
        if (requestCode == 100) {
            // BleManager answers with the same arguments the system passed in.
            BleManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            // All other codes keep the Unity activity's own handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
