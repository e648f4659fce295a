/*
 * Robolectric tests for the launcher activity, driven by Start's helpers. Each test launches with
 * or without a light sensor and may report the sounds as loaded. It then feeds lux readings, taps
 * the main layout and steps the main looper to deliver speech callbacks. A shadow SoundPool
 * records stop and release calls next to the playbacks Robolectric already counts. Every helper
 * reads the controller and activity fields that launch sets, so launch must come first in each
 * test.
 */
package com.lannenix.lightdetector;

import static com.lannenix.lightdetector.Start.id;
import static com.lannenix.lightdetector.Start.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingSoundPool.class)
public class MainActivityTest {
    /** Robolectric's SoundPool, also noting the streams stopped and the release. */
    @Implements(SoundPool.class)
    public static class RecordingSoundPool extends ShadowSoundPool {
        /**
         * Each stop call appends its id and duplicates are kept, so size counts calls, not
         * distinct streams.
         */
        final List<Integer> stopped = new ArrayList<>();
        boolean released;

        /**
         * Tests count stops through this list, so any stop that bypasses this method would go
         * uncounted.
         */
        @Implementation
        protected void stop(int streamID) {
            stopped.add(streamID);
        }

        @Implementation
        protected void release() {
            released = true;
        }
    }

    /**
     * Set only by launch, and every helper below relies on these two fields.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    /**
     * The sensor is added before the activity is set up; loaded reports all nine raw sounds as
     * finished loading.
     */
    private void launch(boolean withSensor, boolean loaded) throws Exception {
        controller = Start.launch(withSensor);
        activity = controller.get();
        if (loaded) {
            Start.loadSounds(activity);
        }
    }

    private ShadowTextToSpeech tts() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private RecordingSoundPool soundPool() {
        // Reads the activity's private field by its name, so renaming that field breaks every
        // sound assertion; the class-level Config makes the extracted shadow a RecordingSoundPool.
        return Shadow.extract(ReflectionHelpers.getField(activity, "soundPool"));
    }

    private String shown(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String string(String name) {
        return activity.getString(id(name, "string"));
    }

    private int plays(int level) {
        // Counts playbacks of raw resource sound_<level>, for example sound_4 for plays(4).
        return soundPool().getResourcePlaybacks(id("sound_" + level, "raw")).size();
    }

    private boolean listening() {
        // The cast fails if the manifest's launcher activity is not MainActivity.
        return shadowOf(Start.sensorManager()).hasListener((MainActivity) activity);
    }

    private boolean screenKeptOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private void tap() {
        activity.findViewById(R.id.layMain).performClick();
    }

    @Test
    public void launchWithLightSensorShowsReadingViewsLoadsSoundsAndListens() throws Exception {
        launch(true, true); // ShadowSoundPool refuses to report a sound that was not loaded

        assertTrue(screenKeptOn());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txvLux).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txvDetail).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.txvNone).getVisibility());
        // getIdentifier returns 0 for a missing resource, so this checks that sound_1 to sound_9
        // all exist.
        for (int i = 1; i < 10; i++) {
            assertNotEquals(0, id("sound_" + i, "raw"));
        }
        assertTrue(listening());
        assertTrue(activity.findViewById(R.id.layMain).hasOnClickListeners());
    }

    @Test
    public void launchWithoutLightSensorShowsOnlyNoneAndIgnoresTaps() throws Exception {
        launch(false, false);

        assertEquals(View.GONE, activity.findViewById(R.id.txvLux).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.txvDetail).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txvNone).getVisibility());
        assertEquals(activity.getString(R.string.label_none), shown(R.id.txvNone));
        assertNull(ReflectionHelpers.getField(activity, "soundPool"));
        // performClick returns false when no click listener is set, so this shows the layout has
        // none.
        assertFalse(activity.findViewById(R.id.layMain).performClick());
        assertTrue(tts().getSpokenTextList().isEmpty());
    }

    @Test
    public void readingShowsLuxAndLevelAndLoopsItsSoundOnceAllSoundsLoaded() throws Exception {
        launch(true, false);
        read(150);
        // Before the sounds load, a reading is expected to leave the lux text empty.
        assertEquals("", shown(R.id.txvLux));

        Start.loadSounds(activity);
        read(150);

        assertEquals("150" + activity.getString(R.string.label_lux), shown(R.id.txvLux));
        assertEquals(string("label_4"), shown(R.id.txvDetail));
        assertEquals(1, plays(4));
        // A loop value of -1 asks SoundPool to repeat the sound until it is stopped.
        assertEquals(-1, soundPool().getResourcePlaybacks(id("sound_4", "raw")).get(0).loop);
    }

    @Test
    public void bandEdgesGiveTheirLevelsAndSameLevelOrAboveMaximumKeepsIt() throws Exception {
        launch(true, true);
        // Each edge follows a reading of another band, so that an edge that matches no band shows.
        float[] lux = {1, 6, 31, 71, 301, 1001, 2001, 5001, 10001, 0, 100000, 10000, 5000, 2000, 1000, 300, 70, 30, 5, 0};
        int[] level = {1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0};
        // Indexed by level, holding the expected playback count of each; index 0 stays unused
        // because level 0 is never checked for sound.
        int[] played = new int[10];
        for (int i = 0; i < lux.length; i++) {
            read(lux[i]);
            assertEquals("lux " + lux[i], string("label_" + level[i]), shown(R.id.txvDetail));
            if (level[i] > 0) {
                // Incremented before the comparison, so each entry into a band must add exactly
                // one playback.
                assertEquals("lux " + lux[i], ++played[level[i]], plays(level[i]));
            }
        }
        // 600 re-enters level 5, its third play after 301 and 1000; 700 stays in the band; 200000
        // is expected to keep level 5 without playing it again.
        read(600);
        read(700);
        read(200000);

        assertEquals("200000" + activity.getString(R.string.label_lux), shown(R.id.txvLux));
        assertEquals(string("label_5"), shown(R.id.txvDetail));
        assertEquals(3, plays(5));
        // One stop per sounding level left: 8 rises, 9 to 0, 8 falls and 1 to 0 make 18.
        assertEquals(18, soundPool().stopped.size());
    }

    @Test
    public void tapStopsSoundAndSpeaksLevelWithSensorOffUntilDone() throws Exception {
        launch(true, true);
        // A reading of 3 is below the level-2 edge, so level 1 plays, and idle drains any queued
        // work.
        read(3);
        shadowOf(Looper.getMainLooper()).idle();

        tap();
        assertEquals(1, soundPool().stopped.size());
        assertEquals(string("speech_1"), tts().getLastSpokenText());

        // Runs just one task so the done callback stays queued, leaving the test inside the
        // speech.
        shadowOf(Looper.getMainLooper()).runOneTask(); // onStart
        assertFalse(listening());
        // A tap during speech must not start a second utterance.
        tap();
        assertEquals(1, tts().getSpokenTextList().size());

        shadowOf(Looper.getMainLooper()).idle(); // onDone
        assertTrue(listening());
        read(3);
        // Once speech is done the same level-1 reading plays its sound again, making the second
        // playback.
        assertEquals(2, plays(1));

        // Pausing while speech is still pending must keep its later completion from registering
        // the sensor again.
        tap();
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle(); // speech ends after leaving
        assertFalse(listening());
    }

    @Test
    public void pauseSilencesAndUnregistersResumeReplaysDestroyReleases() throws Exception {
        launch(true, true);
        read(600);
        shadowOf(Looper.getMainLooper()).idle();
        tap();
        shadowOf(Looper.getMainLooper()).idle(); // speech done
        read(600);

        controller.pause();
        // Three counts the stop from the tap together with those made by pause.
        assertEquals(3, soundPool().stopped.size());
        assertTrue(tts().isStopped());
        assertFalse(listening());
        assertFalse(screenKeptOn());

        controller.resume();
        assertTrue(listening());
        assertTrue(screenKeptOn());
        read(600);
        // Level 5 has played three times: the first reading, the reading after speech and the one
        // after resume.
        assertEquals(3, plays(5));

        // The shadow is kept before teardown so the release check does not read the field after
        // destroy.
        RecordingSoundPool soundPool = soundPool();
        controller.pause().stop().destroy();
        assertTrue(tts().isShutdown());
        assertTrue(soundPool.released);
    }
}
