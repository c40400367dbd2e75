package org.RalveDex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric tests for the static bridge methods of RalveDexActivity that the game calls: key
 * forwarding, background music, handing off to a browser or mail app, saving screenshots, device
 * facts and finishing. launch is shared with the other test classes. It starts whatever activity
 * the manifest names as the launcher, as a RalveDexActivity subclass, and runs it through setup;
 * every test launches first, because the static calls act on the running activity. Shadows of the
 * native classes record in static fields what reached the game.
 */
@RunWith(RobolectricTestRunner.class)
public class RalveDexActivityTest {

    /** Starts the app as Android does: the manifest's launcher intent, with the given extra. */
    public static RalveDexActivity launch(String sugotokuId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the manifest's MAIN/LAUNCHER activity, so the test
        // uses the same entry point Android uses.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (sugotokuId != null) {
            intent.putExtra(RalveDexActivity.KEY_SUGOTOKU_ID, sugotokuId);
        }
        // asSubclass throws ClassCastException if the launcher activity is not a RalveDexActivity.
        Class<? extends RalveDexActivity> activityClass = Class
                .forName(intent.getComponent().getClassName()).asSubclass(RalveDexActivity.class);
        // setup() drives the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    @Test
    public void startsFromTheLauncherIntent() throws Exception {
        RalveDexActivity activity = launch("S-123");

        // On start, the activity passes its APK path to native code as the resource path.
        assertEquals(activity.getApplicationInfo().sourceDir, ShadowRalveDexPlatformUtilNative.resourcePath);
        assertNotNull(ShadowRalveDexPlatformUtilNative.resourcePath);
        assertEquals("S-123", RalveDexActivity.getSugotokuID());
        MediaPlayer[] players = ReflectionHelpers.getStaticField(RalveDexActivity.class, "aBGMPlayers");
        // The activity keeps four BGM tracks, and each player already exists after launch.
        assertEquals(4, players.length);
        for (MediaPlayer player : players) {
            assertNotNull(player);
        }
    }

    @Test
    public void backAndMenuKeyDownsReachTheGame() throws Exception {
        RalveDexActivity activity = launch(null);
        int backs = ShadowRalveDexAndroidNative.backs;
        int menus = ShadowRalveDexAndroidNative.menus;

        // Only ACTION_DOWN reaches the game: these four events give one back and one menu, and
        // Back does not finish the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));

        assertEquals(backs + 1, ShadowRalveDexAndroidNative.backs);
        assertEquals(menus + 1, ShadowRalveDexAndroidNative.menus);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bgmTrackLoadsFromTheApkAndMoves() throws Exception {
        launch(null);
        // Every data source reports a length of 1000 ms and no preparation delay, so a load can
        // prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer[] players = ReflectionHelpers.getStaticField(RalveDexActivity.class, "aBGMPlayers");
        ShadowMediaPlayer track = shadowOf(players[2]);
        // a call in a state that doesn't take it throws, as on a device
        track.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);

        // loadBGM reads the named file from the APK and leaves the track prepared and looping.
        RalveDexActivity.loadBGM(2, "bgm.ogg");
        assertEquals(ShadowMediaPlayer.State.PREPARED, track.getState());
        assertTrue(players[2].isLooping());
        RalveDexActivity.playBGM(2);
        assertEquals(ShadowMediaPlayer.State.STARTED, track.getState());
        RalveDexActivity.pauseBGM(2);
        assertEquals(ShadowMediaPlayer.State.PAUSED, track.getState());
        RalveDexActivity.volumeBGM(2, 0.25f);
        assertEquals(0.25f, track.getLeftVolume(), 0f);
        assertEquals(0.25f, track.getRightVolume(), 0f);
        // stopBGM goes back to PREPARED rather than STOPPED, so playBGM can restart the track
        // without another load even under EMULATE.
        RalveDexActivity.stopBGM(2);
        assertEquals(ShadowMediaPlayer.State.PREPARED, track.getState());
        RalveDexActivity.playBGM(2);
        assertEquals(ShadowMediaPlayer.State.STARTED, track.getState());
        // a second load on the same track changes its music
        RalveDexActivity.loadBGM(2, "bgm.ogg");
        assertEquals(ShadowMediaPlayer.State.PREPARED, track.getState());

        // A missing file leaves that track IDLE instead of throwing.
        RalveDexActivity.loadBGM(1, "missing.ogg");
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(players[1]).getState());
    }

    @Test
    public void openUrlAndStartMailLeaveForAnotherApp() throws Exception {
        RalveDexActivity activity = launch(null);

        RalveDexActivity.openUrl("http://example.com/news");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/news", browser.getDataString());

        // The first address becomes the mailto data and the second is sent as CC.
        RalveDexActivity.startMail("support@example.com", "cc@example.com", "Subject", "Body");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
        assertEquals("cc@example.com", mail.getStringExtra(Intent.EXTRA_CC));
        assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void saveToCameraRollWritesThePixelsAsPngAndTellsTheGame() throws Exception {
        launch(null);
        int saved = ShadowRalveDexPlatformUtilNative.cameraRollsSaved;
        File dir = new File(Environment.getExternalStorageDirectory(), "JGLOVE/JGLOVE.Save");
        // The buffer holds two pixels in RGBA order, both with alpha 255; the decoded PNG must
        // give back the same colors as ARGB.
        byte[] rgba = {10, 20, 30, (byte) 255, (byte) 200, 100, 50, (byte) 255};

        RalveDexActivity.saveToCameraRoll(rgba, 2, 1);
        // The save finishes asynchronously, so the loop polls up to 500 times, 10 ms apart, and
        // idles the main looper so anything posted there can run.
        for (int i = 0; i < 500 && ShadowRalveDexPlatformUtilNative.cameraRollsSaved == saved; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(saved + 1, ShadowRalveDexPlatformUtilNative.cameraRollsSaved);
        File[] pngs = dir.listFiles((d, name) -> name.endsWith(".png"));
        assertEquals(1, pngs.length);
        Bitmap bmp = BitmapFactory.decodeFile(pngs[0].getPath());
        assertEquals(Color.argb(255, 10, 20, 30), bmp.getPixel(0, 0));
        assertEquals(Color.argb(255, 200, 100, 50), bmp.getPixel(1, 0));
    }

    @Test
    @Config(qualifiers = "ja")
    public void deviceFacts() throws Exception {
        launch(null);
        // With an empty uuid, getUUID creates a 36-character one, stores it on the native side and
        // returns the same value on the next call.
        ShadowRalveDexPlatformUtilNative.uuid = "";

        assertEquals("ja", RalveDexActivity.getCurrentLanguage());
        assertEquals(Build.VERSION.RELEASE, RalveDexActivity.getOSVersion());
        String uuid = RalveDexActivity.getUUID();
        assertEquals(36, uuid.length());
        assertEquals(uuid, ShadowRalveDexPlatformUtilNative.uuid);
        assertEquals(uuid, RalveDexActivity.getUUID());
        RalveDexActivity.setPushKey("push-key");
        assertEquals("push-key", RalveDexActivity.getPushKey());
        // getCurrentUnixTime is the current time in seconds less 9 hours; a margin of 2 seconds
        // covers the clock moving between the two readings.
        long expected = System.currentTimeMillis() / 1000 - 9 * 60 * 60;
        assertTrue(Math.abs(RalveDexActivity.getCurrentUnixTime() - expected) <= 2);
        // 2020/01/01 09:00 in Japan is 2020-01-01T00:00Z (1577836800), less 9 hours
        assertEquals(1577836800L - 9 * 60 * 60, RalveDexActivity.getUnixTime("2020/01/01 09:00"));
        // A string that is not in the "yyyy/MM/dd HH:mm" form shown above gives 0.
        assertEquals(0, RalveDexActivity.getUnixTime("2020-01-01"));
    }

    @Test
    public void finishAndMoveTaskToBack() throws Exception {
        RalveDexActivity activity = launch(null);

        // Both calls act on the launched activity.
        RalveDexActivity.activityMoveTaskToBack();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        RalveDexActivity.finishActivity();
        assertTrue(activity.isFinishing());
    }
}
