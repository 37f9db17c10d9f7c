/*
 * Foreground service held during bubble work so the process keeps foreground priority. It carries
 * only a low-importance ongoing notification and does no work of its own. Callers pair the static
 * start and stop, which swallow runtime failures such as start restrictions. onStartCommand
 * promotes the service with startForeground, as a short-service type on API 34+, and the service
 * stops itself if promotion fails or the system reports a timeout.
 */
package com.telnora.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Service de premier plan maintenu pendant le travail de la bulle. Il ne fait pas le
 * réseau lui-même : il garde le processus prioritaire le temps de l'opération.
 *
 * La notification reste apparentée à l'opération en cours, mais ne donne aucune action.
 */
public class BubbleWorkService extends Service {

    private static final int NOTIFICATION_ID = 4107;
    private static final String CHANNEL = "bulle";

    static void start(Context context) {
        try {
            Intent intent = new Intent(context, BubbleWorkService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26, startForegroundService obliges the service to call startForeground
                // promptly, which onStartCommand does first.
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (RuntimeException ignored) {
            // Un échec de démarrage du service est ignoré.
        }
    }

    static void stop(Context context) {
        try {
            context.stopService(new Intent(context, BubbleWorkService.class));
        } catch (RuntimeException ignored) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = notification();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // The short-service type gets limited foreground time; when it runs out, the
                // system calls onTimeout.
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (RuntimeException ignored) {
            // If promotion is refused, the service stops instead of lingering as a plain started
            // service.
            stopSelf();
        }
        // Not sticky: after the process dies, the service is not recreated.
        return START_NOT_STICKY;
    }

    /**
     * Called for short services on API 34; the two-argument form below covers newer releases, and
     * both simply stop.
     */
    @Override
    public void onTimeout(int startId) {
        // Ferme proprement si Android récupère le temps de premier plan alloué.
        stopSelf();
    }

    @Override
    public void onTimeout(int startId, int foregroundServiceType) {
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }

    private Notification notification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // The channel is created only if missing, so an existing channel and its user settings
            // are kept.
            if (manager != null && manager.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel channel = new NotificationChannel(
                    CHANNEL, getString(R.string.bubble_work_channel), NotificationManager.IMPORTANCE_LOW
                );
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
            // The builder without a channel is used below API 26, where channels do not exist.
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        // The notification has no content intent or actions, and setOnlyAlertOnce keeps later
        // updates silent.
        return builder
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setColor(getColor(R.color.notification_accent))
            .setContentTitle(getString(R.string.bubble_work_title))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build();
    }
}
