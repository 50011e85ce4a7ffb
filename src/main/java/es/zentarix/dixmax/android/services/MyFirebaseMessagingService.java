/*
 * Turns incoming Firebase Cloud Messaging messages into a system notification. Only messages
 * carrying a notification payload are handled. Tapping the notification opens Main with extras
 * copied from the data payload.
 */
package es.zentarix.dixmax.android.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import es.zentarix.dixmax.android.Main;
import es.zentarix.dixmax.android.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if (remoteMessage.getNotification() != null) {
            sendNotification(remoteMessage);
        }
    }

    private void sendNotification(RemoteMessage remoteMessage) {
        Intent intent = new Intent(this, Main.class);
        // Joins titulo1 and titulo2 with a space, so "A" and "B" give "A B". Java string
        // concatenation turns a missing key into the text "null".
        intent.putExtra("titulo", remoteMessage.getData().get("titulo1") + " " + remoteMessage.getData().get("titulo2"));
        intent.putExtra("imagen", remoteMessage.getData().get("imagen"));
        intent.putExtra("link", remoteMessage.getData().get("link"));
        intent.putExtra("autor", remoteMessage.getData().get("autor"));
        intent.putExtra("fecha", remoteMessage.getData().get("fecha"));

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, the latest message's extras replace those
        // of any earlier pending intent. FLAG_ONE_SHOT lets the intent fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(remoteMessage.getNotification().getBody())
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // The id is always 0, so each new notification replaces the one before it.
        notificationManager.notify(0, builder.build());
    }
}
