/*
 * Checks spoken results and the wear screen. With voice on, each shown result is spoken as a chain
 * of number clips. The wear screen scans, connects, shows battery and shots, and handles a lost
 * link and the location prompt like the main screen.
 */
package com.zalroto.drblue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.zalroto.drblue.stub.Chronograph;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VoiceAndWearTest extends Screens {

    private static List<String> spoken() {
        // The clips played so far, in order, read from the PlayNumber log tag.
        List<String> clips = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PlayNumber"))
            clips.add(item.msg);
        return clips;
    }

    @Test
    public void voiceSpeaksEachResultByChainingClips() {
        // Every clip lasts 400 ms, so four clips end within the two seconds idled below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        // Voice on, with results in joules using Paintball's weight.
        prefs().edit().putString("voice", "1").putString("Paintball/units", "joules").putString("Paintball/weight", "720.08").commit();
        Activity main = launch(MainActivity.class).get();
        Chronograph chronograph = connect(main, 202);

        chronograph.shoot(0x05, 0x14, 10);
        ShadowLooper.idleMainLooper();
        assertEquals("123.42", text(main, R.id.textViewResult));
        idle(2);
        // 123.42 is spoken as 100, 23, the decimal point and one digit, 4; each clip starts when
        // the one before ends.
        assertEquals(Arrays.asList("play:n100", "play:n23", "play:nd", "play:n4"), spoken());

        chronograph.shoot(0x04, 0xAF, 10);
        // The second result follows the first in the log, spoken as 100, 5, point, 0.
        idle(2);
        assertEquals(Arrays.asList("play:n100", "play:n23", "play:nd", "play:n4", "play:n100", "play:n5", "play:nd", "play:n0"), spoken());
    }

    @Test
    public void wearScreenScansConnectsAndShowsBatteryAndShots() {
        // WearTest is the wear layout's screen, run through the same helpers.
        ActivityController<WearTest> screen = launch(WearTest.class);
        Activity wear = screen.get();
        assertEquals("Searching DR Chrono", text(wear, R.id.textViewStatus));
        Chronograph chronograph = connect(wear, 202);
        assertEquals("Connected", text(wear, R.id.textViewStatus));
        assertEquals("Disconnect", text(wear, R.id.buttonConnect));
        assertEquals("49% 4.04V", text(wear, R.id.textViewBattery));

        chronograph.shoot(0x01, 0x2C, 10);
        ShadowLooper.idleMainLooper();
        assertEquals("14", text(wear, R.id.textViewResult));
        // A lost link sets the button back to Connect here too.
        chronograph.dropLink();
        assertEquals("Connect", text(wear, R.id.buttonConnect));
        destroyEndsTheRefresh(screen);
    }

    @Test
    public void wearScreenScansOnceLocationIsAllowedAndDoesNotAskAgainAfterADenial() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        denyThenAllowLocation(launch(WearTest.class));
    }
}
