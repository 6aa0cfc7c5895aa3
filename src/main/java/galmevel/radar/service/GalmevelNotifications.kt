/*
 * Builds the app's notifications: it registers two channels, posts heads-up approach alerts and
 * builds the ongoing watch notification. ensureChannels creates a high-importance alert channel
 * and a low-importance watch channel on API 26 and later. Both other functions call it first, so
 * callers never need to order the calls. postApproachAlert turns one ApproachAlert into formatted
 * text and two actions that reopen MainActivity with the target's hex, lat, lon and a cockpit flag
 * as extras. buildForegroundWatchNotification only returns its notification and leaves posting to
 * the caller.
 */
package galmevel.radar.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Locale
import kotlin.math.roundToInt
import galmevel.radar.MainActivity
import galmevel.radar.domain.ApproachAlert

/**
 * Heads-up push alerts for approaching interesting aircraft.
 */
object GalmevelNotifications {
    /**
     * Android keeps the user's settings for a channel ID that already exists, so importance or
     * vibration changes only take effect under a new ID.
     */
    const val ALERT_CHANNEL_ID = "galmevel_interesting_alerts_v2"
    const val WATCH_CHANNEL_ID = "galmevel_radar_watch"
    const val FOREGROUND_NOTIFICATION_ID = 4100

    fun ensureChannels(context: Context) {
        // Channels exist only from API 26; older versions get their priority from the builder in
        // postApproachAlert instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        
        val manager = context.getSystemService(NotificationManager::class.java) ?: return

        // High importance channel for popup alerts
        val alertChannel = NotificationChannel(
            ALERT_CHANNEL_ID,
            "Interesting Aircraft Push Alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Heads-up push alerts when military, rare, LADD-blocked, emergency, or low-flying aircraft approach your location."
            enableVibration(true)
            // Read as off/on pairs in milliseconds: no delay, buzz 180, pause 90, buzz 260.
            vibrationPattern = longArrayOf(0, 180, 90, 260)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        // Low importance channel for the foreground watch notification
        val watchChannel = NotificationChannel(
            WATCH_CHANNEL_ID,
            "Galmevel Acoustic Horizon Watch",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "24/7 background radar watch for approaching interesting aircraft."
        }

        // Creating a channel that already exists is allowed and keeps the user's edits, so calling
        // this on every post is harmless.
        manager.createNotificationChannel(alertChannel)
        manager.createNotificationChannel(watchChannel)
    }

    fun postApproachAlert(context: Context, alert: ApproachAlert) {
        ensureChannels(context)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

        // FLAG_UPDATE_CURRENT swaps in fresh extras when a matching PendingIntent already exists;
        // FLAG_IMMUTABLE is the mutability flag required on newer API levels.
        val pendingFlags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        
        // Action 1: lock onto the target on the radar
        val lockOnIntent = Intent(context, MainActivity::class.java).apply {
            // Intent.filterEquals ignores extras, so the hex and timestamp in the action keep each
            // alert's intent distinct and stop alerts from sharing one PendingIntent.
            action = "galmevel.radar.ACTION_LOCK_${alert.hex}_${alert.triggeredAtEpochMs}"
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("target_hex", alert.hex)
            putExtra("target_lat", alert.lat)
            putExtra("target_lon", alert.lon)
            putExtra("open_cockpit_hud", false)
        }
        // The request code depends only on the hex, so the action string is what separates repeat
        // alerts for the same aircraft.
        val lockOnPendingIntent = PendingIntent.getActivity(context, alert.hex.hashCode(), lockOnIntent, pendingFlags)

        // Action 2: open the 3D pilot POV cockpit HUD
        val cockpitIntent = Intent(context, MainActivity::class.java).apply {
            action = "galmevel.radar.ACTION_POV_${alert.hex}_${alert.triggeredAtEpochMs}"
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("target_hex", alert.hex)
            putExtra("target_lat", alert.lat)
            putExtra("target_lon", alert.lon)
            putExtra("open_cockpit_hud", true)
        }
        // XOR with a constant gives a request code different from the lock-on one for the same
        // hex.
        val cockpitPendingIntent = PendingIntent.getActivity(context, alert.hex.hashCode() xor 0x5A5A5A, cockpitIntent, pendingFlags)

        // Locale.US keeps "." as the decimal mark. For 3.46 NM, NE, 12°, 2500 ft and 60.6 dBA this
        // gives "3.5 NM NE (Elev 12°) · 2500 ft · ~61 dBA". elevationDeg and altitudeFeet must be
        // integer types for %d.
        val shortText = String.format(
            Locale.US,
            "%.1f NM %s (Elev %d°) · %d ft · ~%d dBA",
            alert.distanceNm,
            alert.azimuthCardinal,
            alert.elevationDeg,
            alert.altitudeFeet,
            alert.estimatedDba.roundToInt()
        )
        val expandedText = buildString {
            append(shortText)
            // The Triggers line is left out when there are no reasons.
            if (alert.reasons.isNotEmpty()) {
                append("\nTriggers: ")
                append(alert.reasons.joinToString(" · "))
            }
            append("\nTap to lock onto live radar or open 3D Pilot POV.")
        }

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, ALERT_CHANNEL_ID)
        } else {
            // Before API 26, the high priority is what makes the alert show as heads-up.
            @Suppress("DEPRECATION")
            Notification.Builder(context).setPriority(Notification.PRIORITY_HIGH)
        }

        val lockAction = Notification.Action.Builder(
            android.R.drawable.ic_menu_compass,
            "🎯 LOCK ON RADAR",
            lockOnPendingIntent
        ).build()

        val povAction = Notification.Action.Builder(
            android.R.drawable.ic_menu_view,
            "🕹️ 3D PILOT POV",
            cockpitPendingIntent
        ).build()

        // A plain tap reuses the lock-on intent, and auto-cancel removes the notification after
        // the tap.
        val notification = builder
            .setSmallIcon(android.R.drawable.ic_menu_compass)
            .setContentTitle(alert.headline)
            .setContentText(shortText)
            .setStyle(Notification.BigTextStyle().bigText(expandedText).setBigContentTitle(alert.headline))
            .setCategory(Notification.CATEGORY_ALARM)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setContentIntent(lockOnPendingIntent) // Default tap to lock onto radar
            .addAction(lockAction)
            .addAction(povAction)
            .setAutoCancel(true)
            .build()

        // Reusing an alertId replaces the earlier notification instead of adding another.
        manager.notify(alert.alertId.hashCode(), notification)
    }

    /**
     * Ongoing foreground notification showing the 24/7 air traffic watch status.
     */
    fun buildForegroundWatchNotification(context: Context, statusLine: String): Notification {
        ensureChannels(context)
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        // Request code 0 and no action give the same PendingIntent on every call, and its contents
        // are updated each time.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, flags)

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, WATCH_CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }

        // Ongoing keeps the user from swiping it away.
        return builder
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Galmevel 24/7 Approach Radar Active")
            .setContentText(statusLine)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }
}
