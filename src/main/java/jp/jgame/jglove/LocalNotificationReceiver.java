/*
 * Turns a fired alarm broadcast into a status-bar notification that opens the app when tapped. The
 * "notification_id" extra is both the PendingIntent request code and the notification ID, so an
 * alarm with an ID already shown replaces that notification, while distinct IDs stay separate.
 */
package jp.jgame.jglove;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * ローカル通知のアラームを受けて通知を表示する
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing ID falls back to 0, so all alarms without one share a single notification
        // slot.
        int id = intent.getIntExtra("notification_id", 0);
        String message = intent.getStringExtra("message");

        // タップしたらアプリを起動する
        Intent launch = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // FLAG_UPDATE_CURRENT lets a reused request code carry the latest launch intent instead of
        // failing or keeping the old one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, launch,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();

        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
    }
}
