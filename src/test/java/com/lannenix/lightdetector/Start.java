/*
 * Starts the manifest's launcher activity in Robolectric through static helpers that
 * MainActivityTest also uses. launch builds and sets up the activity, then reports the speech
 * engine ready; loadSounds marks all nine raw sounds loaded; read delivers one lux event to
 * registered listeners. The start test reads the lux and tap system properties and prints the
 * visible texts after launch and after each reading.
 */
package com.lannenix.lightdetector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the manifest's launcher activity in Robolectric, the app's host here, and plays the
 * phone's part: a light sensor (only when -Dlux gives readings), the sound loads and the speech engine's
 * start reported, each reading, and with -Dtap a tap. Left out of plain `mvn test`; see README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Robolectric resets this service per test, so a sensor added in one test does not carry into
     * the next.
     */
    static SensorManager sensorManager() {
        return RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
    }

    static ActivityController<? extends Activity> launch(boolean withSensor) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (withSensor) {
            // Added before setup so the activity can find the light sensor while it is created.
            shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        }
        // Resolved from the manifest; without a launcher activity this is null and the next line
        // throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup carries the activity through create, start and resume.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        // Needs a TextToSpeech created during setup, otherwise the last instance is null.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return controller;
    }

    static int id(String name, String type) {
        Application app = RuntimeEnvironment.getApplication();
        // Returns 0 when no resource of that name and type exists.
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    static void loadSounds(Activity activity) {
        SoundPool soundPool = ReflectionHelpers.getField(activity, "soundPool");
        for (int i = 1; i < 10; i++) {
            // true reports each load as successful, for sound_1 through sound_9.
            shadowOf(soundPool).notifyResourceLoaded(id("sound_" + i, "raw"), true);
        }
    }

    static void read(float lux) {
        // The lux goes in values[0] of a fresh light-sensor event sent to every registered
        // listener.
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT)).setValues(new float[] {lux})
            .setTimestamp(System.nanoTime()).build());
    }

    @Test
    public void start() throws Exception {
        // An empty default means no sensor, no sound loading and no readings.
        String lux = System.getProperty("lux", "");
        Activity activity = launch(!lux.isEmpty()).get();
        if (!lux.isEmpty()) {
            loadSounds(activity);
        }
        print(activity, "started");
        // For example -Dlux=3,150 sends two readings and prints the screen after each.
        for (String reading : lux.isEmpty() ? new String[0] : lux.split(",")) {
            read(Float.parseFloat(reading));
            print(activity, "reading " + reading);
        }
        // Boolean.getBoolean is true only when the property equals "true", ignoring case.
        if (Boolean.getBoolean("tap")) {
            // performClick returns true only when a click listener is set, which tells a spoken
            // answer from nothing.
            boolean answered = activity.findViewById(R.id.layMain).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            String spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
            System.out.println("tap: " + (answered ? "spoken: " + spoken : "nothing happens"));
        }
    }

    private static void print(Activity activity, String when) {
        StringBuilder screen = new StringBuilder(when + ": screen shows");
        // Only visible views are printed, as in "reading 150: screen shows [..] [..]".
        for (int id : new int[] {R.id.txvLux, R.id.txvDetail, R.id.txvNone}) {
            TextView view = activity.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                screen.append(" [").append(view.getText()).append(']');
            }
        }
        System.out.println(screen);
    }
}
