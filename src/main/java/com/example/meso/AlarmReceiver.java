/*
 * Posts a high-priority notification when a broadcast arrives, using the intent's "notificationId"
 * extra as both the notification id and the channel id. Tapping the notification opens the Welcome
 * splash through a PendingIntent. On API 26 and later the builder is bound to that channel id, and
 * the channel is created before notify is called, so each distinct id gets its own channel.
 */
package com.example.meso;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A missing extra gives 0, so all such alarms share id 0 and replace one another's
        // notification.
        int id = intent.getIntExtra("notificationId", 0);

        Intent openAppIntent = new Intent(context,Welcome.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openAppIntent, 0);

        System.out.println("iddd"+id);
        String channelId = id+"";
        // Channel display name; for example id 5 gives the name "learn5" and the channel id "5".
        String name = "learn"+id;

        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.koha_per_te_mesuar))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.aaa_logo_katror)
                .setPriority(Notification.PRIORITY_MAX);
        // Channels, and so channel ids, exist only from API 26 (O) onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            builder.setChannelId(channelId);
        }

        Notification notification = builder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26 (O) onward, so making and registering one
        // is gated on the version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationManager.notify(id, notification);

    }
}
