package org.RalveDex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import jp.jgame.jglove.LocalNotificationReceiver;
import jp.jgame.jglove.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Robolectric tests for local notifications. showLocalNotification schedules an RTC_WAKEUP alarm
 * whose broadcast targets LocalNotificationReceiver and carries the message and ID as extras, and
 * cancelLocalNotification removes the alarm by that ID. Firing the alarm makes the receiver post a
 * notification under the same ID. The shadow AlarmManager lets the tests inspect and fire the
 * pending alarm without waiting.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    @Test
    public void showSetsTheAlarmAndCancelRemovesIt() throws Exception {
        Context activity = RalveDexActivityTest.launch(null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // The trigger must fall 60 seconds after some moment between before and the end of the
        // call, which shows the delay argument is in seconds: 60 becomes 60000 ms.
        long before = System.currentTimeMillis();

        RalveDexActivity.showLocalNotification("Come back", 60, 7);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 60000);
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LocalNotificationReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals(7, intent.getIntExtra("notification_id", 0));
        assertEquals("Come back", intent.getStringExtra("message"));

        // Cancelling with the same ID, 7, leaves no alarm scheduled.
        RalveDexActivity.cancelLocalNotification(7);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void firedAlarmShowsTheNotification() throws Exception {
        Context activity = RalveDexActivityTest.launch(null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        RalveDexActivity.showLocalNotification("Come back", 60, 7);

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling the main looper runs the broadcast so the notification exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals(activity.getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
        assertEquals("Come back", shadowOf(notification).getContentText().toString());
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        // FLAG_AUTO_CANCEL comes from setAutoCancel(true), so a tap removes the notification.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap intent resolves to the app's launcher activity, RalveDexActivity.
        assertEquals(RalveDexActivity.class.getName(), tap.getComponent().getClassName());
    }
}
