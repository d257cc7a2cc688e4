/*
 * Supplies the Activity that the DFU progress notification opens. The transfer itself comes from
 * DfuBaseService.
 */
package com.rennovex.math;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic's DFU service, which sends the firmware zip to the pad.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return MainActivity.class;
    }
}
