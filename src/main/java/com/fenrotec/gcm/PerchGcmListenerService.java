/*
 * Turns incoming push messages into system notifications. Every message with args is logged under
 * "gcmreceived" along with its name. For "zonemotion" and "cameraoffline", the args JSON is parsed
 * with Gson into the matching message class. The parsed zone or camera name becomes the
 * notification title, and the camera id goes into an Intent that opens SplashActivity. Messages
 * with other names are logged only. A parse failure is logged as "could not be parsed" and shows
 * no notification.
 */
package com.fenrotec.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.fenrotec.R;
import com.fenrotec.account.onboarding.SplashActivity;
import com.fenrotec.api.handler.LogHandler;
import com.fenrotec.common.base.BaseGcmListenerService;
import com.google.gson.Gson;
import com.squareup.otto.Bus;

import javax.inject.Inject;

public class PerchGcmListenerService extends BaseGcmListenerService {
    private static final String TAG = "PerchGcmListenerService";

    @Inject Bus bus;
    @Inject LogHandler logHandler;

    @Override
    public void onMessageReceived(String from, Bundle data) {

        String name = data.getString("name");
        String message = "";

        if (data == null || !data.containsKey("args")) {
            logHandler.logMessage("gcmreceived", null, "name", name, "args", "No args");
        } else {

            String args = data.getString("args");
            logHandler.logMessage("gcmreceived", null, "name", name, "args", args);
            Log.d(TAG, "GCM Message Received. Name=" + name + "args = " + args);

            if ("zonemotion".equals(name)) {

                try {
                    Gson g = new Gson();

                    // Any exception from Gson, or from reading the parsed fields, is caught below,
                    // so a malformed payload never produces a notification.
                    ZoneMotionMessage event = g.fromJson(data.getString("args"), ZoneMotionMessage.class);
                    message = "Motion detected in " + event.getZoneName();
                    // Push notification
                    sendNotification(message, name, event.getCameraId());
                }
                catch (Exception ex) {
                    logHandler.logMessage("gcmreceived", null, "name", name, "args", "could not be parsed");
                }

            } else if ("cameraoffline".equals(name)) {

                try {
                    Gson g = new Gson();

                    CameraOfflineMessage event = g.fromJson(data.getString("args"), CameraOfflineMessage.class);
                    message = "Camera " + event.getCameraName() + " went offline";
                    // Push notification
                    sendNotification(message, name, event.getCameraId());
                }
                catch (Exception ex) {
                    logHandler.logMessage("gcmreceived", null, "name", name, "args", "could not be parsed");
                }

            }
        }

    }

    /**
     * The Intent carries the message name and camera id as extras for SplashActivity.
     */
    private void sendNotification(String message, String intent_name, String camera_id) {

        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtra("name", intent_name);
        intent.putExtra("camera_id", camera_id);
        // If SplashActivity is already in the task, the activities above it are cleared instead of
        // stacking a new copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT makes each notification reuse one PendingIntent
        // with the latest extras. FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0 /* Request code */,
                intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_perch_notification)
                .setContentTitle(message)
                .setContentText("Touch to view camera")
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification id 0 is fixed, so a new alert replaces the previous one instead of adding
        // another.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
