package com.rennovex.math;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.rennovex.math.manager.BleManager;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.PadStandIn;

/** Starts the app as the system would, and waits on its main thread. */
public class App {

    /** Starts MainActivity; binding BleService gets the real service's binder, as the system would give it. */
    public static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        BleService service = Robolectric.setupService(BleService.class);
        // Without this mapping, Robolectric's bindService would not hand BleManager the service's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BleService.class),
                new ComponentName(app, BleService.class), service.onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted during start-up, such as the bind result, before the messages are
        // cleared.
        shadowOf(getMainLooper()).idle();
        // Clears start-up messages so each test counts from zero.
        UnityPlayer.messages.clear();
        return activity;
    }

    /** Unity's part of a connection: a scan that finds the pad, then connectPad with its name. */
    public static void connect(PadStandIn pad) {
        BleManager.getInstance().StartScanBLE();
        pad.advertise();
        // 100 ms lets the scan result broadcast reach BleManager before connectPad looks for the
        // pad by name.
        run(100);
        BleManager.getInstance().connectPad(pad.name);
        // A second of looper time lets the connection and service-discovery callbacks run.
        run(1000);
    }

    /** Lets the main thread run the given time, as the app's timers see it. */
    public static void run(long millis) {
        // Advances the looper's clock, so delayed posts such as the scan end fire without real
        // waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread until the condition holds, for at most ten seconds of real time. */
    public static boolean await(BooleanSupplier condition) {
        // Uses real time, not looper time, because platform replies come from network threads.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // A short sleep gives other threads time to post work before the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /** The texts Unity got for the method, oldest first. */
    public static List<String> unity(String method) {
        List<String> texts = new ArrayList<>();
        for (String[] message : UnityPlayer.messages) {
            // message[1] is the method name and message[2] is the text.
            if (message[1].equals(method)) {
                texts.add(message[2]);
            }
        }
        return texts;
    }
}
