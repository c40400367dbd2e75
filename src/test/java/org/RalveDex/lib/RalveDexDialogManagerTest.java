package org.RalveDex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Robolectric tests for the dialogs the game opens through RalveDexActivity: their text and button
 * labels, which button opens a URL, and how the last argument decides whether a press closes the
 * dialog. The dialogs are built in a Runnable posted to the main thread, so shown idles the main
 * looper before fetching the latest AlertDialog. Each test launches the activity first so that
 * dialogs and browser intents have a context.
 */
@RunWith(RobolectricTestRunner.class)
public class RalveDexDialogManagerTest {

    private RalveDexActivity activity;

    @Before
    public void start() throws Exception {
        activity = RalveDexActivityTest.launch(null);
    }

    /**
     * Returns the dialog most recently created once the posted work has run; a test that calls
     * this before any dialog is shown would get whatever was created earlier.
     */
    private static AlertDialog shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void twoButtonDialogShowsItsTextAndButtons() {
        RalveDexActivity.showDialog2Button("Title", "Message", "Cancel", "OK", true);

        AlertDialog dialog = shown();
        assertTrue(dialog.isShowing());
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void urlButtonOpensTheBrowser() {
        RalveDexActivity.showDialog2ButtonWithUrl("T", "M", "Cancel", "Open", "http://example.com/a", true);
        AlertDialog dialog = shown();
        // Cancel carries no URL, so pressing it starts no activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A fresh dialog is opened because auto-dismiss closed the first one when Cancel was
        // pressed.
        RalveDexActivity.showDialog2ButtonWithUrl("T", "M", "Cancel", "Open", "http://example.com/a", true);
        shown().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/a", browser.getDataString());

        // with one button, that button opens the URL
        RalveDexActivity.showDialog1ButtonWithUrl("T", "M", "Go", "http://example.com/b", true);
        shown().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("http://example.com/b", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void autoDismissDecidesWhetherAPressClosesTheDialog() {
        RalveDexActivity.showDialog1Button("T", "M", "OK", false);
        AlertDialog kept = shown();
        kept.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling after the click gives any posted dismissal a chance to run before isShowing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(kept.isShowing());
        // A false flag also makes the dialog non-cancelable, so Back cannot close it either.
        assertFalse(shadowOf(kept).isCancelable());

        RalveDexActivity.showDialog1Button("T", "M", "OK", true);
        AlertDialog closed = shown();
        closed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(closed.isShowing());
    }
}
