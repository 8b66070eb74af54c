/*
 * Builds and posts the notifications for the call flow: a pre-call brief of open commitments, a
 * consent prompt with Send and Skip actions, and a per-call status slot that processing,
 * share-fallback, summary, approval and error notifications take in turn, plus two ongoing
 * notifications returned for the caller to post. createChannels must run first, since every
 * builder names one of its channel ids. Consent and status ids come from the call id's hash in
 * separate ranges, so the two coexist while each later status replaces the earlier one. Per-call
 * notifications pass through notify's permission check.
 */
package com.evvolia.callforge.notif

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.evvolia.callforge.R
import com.evvolia.callforge.acquisition.StrategyB
import com.evvolia.callforge.consent.ConsentActionReceiver
import com.evvolia.callforge.consent.ConsentSendActivity
import com.evvolia.callforge.data.PendingCallStore
import com.evvolia.callforge.model.PendingCall
import com.evvolia.callforge.net.BackendApi
import com.evvolia.callforge.ui.CallDetailActivity
import com.evvolia.callforge.ui.MainActivity
import com.evvolia.callforge.ui.TaskApprovalActivity
import com.evvolia.callforge.util.TimeFmt

object Notifications {

    const val CHANNEL_CONSENT = "consent"
    const val CHANNEL_STATUS = "status"
    const val CHANNEL_SUMMARY = "summary"
    const val CHANNEL_SERVICE = "service"
    const val CHANNEL_BRIEF = "briefing"

    const val NOTIF_ID_SERVICE = 1
    /**
     * Both fixed ids lie below 0x10000, outside the hash-based per-call id ranges.
     */
    const val BRIEF_NOTIFICATION_ID = 31553

    /**
     * Channel settings are fixed once created: calling this again with the same ids can only
     * update names and descriptions, not importance or sound, so changing those needs a new
     * channel id.
     */
    fun createChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)

        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_CONSENT,
                context.getString(R.string.channel_consent),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply { description = context.getString(R.string.channel_consent_desc) },
        )
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_STATUS, context.getString(R.string.channel_status), NotificationManager.IMPORTANCE_LOW),
        )
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_SUMMARY, context.getString(R.string.channel_summary), NotificationManager.IMPORTANCE_DEFAULT),
        )
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_SERVICE, context.getString(R.string.channel_service), NotificationManager.IMPORTANCE_MIN),
        )
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_BRIEF,
                context.getString(R.string.channel_brief),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = context.getString(R.string.channel_brief_desc)
                // A null sound keeps the high-importance brief channel from playing a tone while
                // it still shows prominently.
                setSound(null, null)
            },
        )
    }

    fun showPreCallBrief(context: Context, brief: BackendApi.ContactBrief) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val name = brief.contactName ?: context.getString(R.string.brief_unknown_caller)
        // At most three of the user's and three of the contact's open commitments are listed, so
        // six lines at most; for example five of mine and one of theirs give four lines, and the
        // first line becomes the collapsed text.
        val lines = buildList {
            // A commitment missing its description or due date is formatted with empty strings in
            // those places.
            brief.myOpen.take(3).forEach { commit ->
                add(context.getString(R.string.brief_you_promised, commit.description.orEmpty(), commit.dueDate.orEmpty()))
            }
            brief.theirOpen.take(3).forEach { commit ->
                add(context.getString(R.string.brief_they_promised, commit.description.orEmpty(), commit.dueDate.orEmpty()))
            }
        }
        // With no open commitments on either side nothing is posted, whatever the contact name.
        if (lines.isEmpty()) return
        val style = NotificationCompat.InboxStyle().also { inbox ->
            lines.forEach { inbox.addLine(it) }
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_BRIEF)
            .setSmallIcon(R.drawable.ic_stat_callforge)
            .setContentTitle(context.getString(R.string.brief_title, name))
            .setContentText(lines.first())
            .setStyle(style)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .setTimeoutAfter(120_000)
            .build()
        // Posted through the platform manager rather than notify, under one fixed id, so a newer
        // brief replaces the previous one.
        manager.notify(BRIEF_NOTIFICATION_ID, notification)
    }

    /** Per-call id derived from the call id's hash, kept in the 0x10000 range. */
    fun consentNotificationId(callId: String): Int = 0x10000 or (callId.hashCode() and 0xFFFF)

    /**
     * Request codes in this object use the call id's hash plus offsets 0 to 5, so each call's
     * pending intents stay apart and FLAG_UPDATE_CURRENT on one does not overwrite another's
     * extras.
     */
    fun showConsentNotification(context: Context, call: PendingCall) {
        val sendPending = PendingIntent.getActivity(
            context,
            call.id.hashCode(),
            ConsentSendActivity.intent(context, call.id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val skipPending = PendingIntent.getBroadcast(
            context,
            call.id.hashCode() + 1,
            ConsentActionReceiver.skipIntent(context, call.id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Tapping the notification body opens the home screen.
        val home = PendingIntent.getActivity(
            context,
            call.id.hashCode() + 2,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Not auto-cancelled and alerting only once: the prompt stays until
        // cancelConsentNotification removes it, and reposting for the same call updates it without
        // a new alert.
        val notification = NotificationCompat.Builder(context, CHANNEL_CONSENT)
            .setSmallIcon(R.drawable.ic_stat_callforge)
            .setColor(context.getColor(R.color.callforge_primary))
            .setContentTitle(
                context.getString(
                    R.string.consent_title,
                    call.displayName,
                    TimeFmt.mmss(call.durationSeconds),
                ),
            )
            .setContentText(context.getString(R.string.consent_text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setContentIntent(home)
            .addAction(0, context.getString(R.string.action_send), sendPending)
            .addAction(0, context.getString(R.string.action_skip), skipPending)
            .build()
        // Uses the consent id range, so it does not replace the call's status notification.
        notify(context, consentNotificationId(call.id), notification)
    }

    fun cancelConsentNotification(context: Context, callId: String) {
        // Recomputes the same hash-based id, so the call id given to showConsentNotification is
        // all that is needed to remove it.
        NotificationManagerCompat.from(context).cancel(consentNotificationId(callId))
    }

    fun showShareFallbackNotification(context: Context, call: PendingCall) {
        // When no dialer intent is available, the notification is posted with no tap target or
        // action and only shows its text.
        val dialerIntent = StrategyB.dialerIntent(context)
        val pending = dialerIntent?.let {
            PendingIntent.getActivity(
                context,
                call.id.hashCode() + 4,
                it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
        val builder = NotificationCompat.Builder(context, CHANNEL_CONSENT)
            .setSmallIcon(R.drawable.ic_stat_callforge)
            .setColor(context.getColor(R.color.callforge_primary))
            .setContentTitle(context.getString(R.string.share_fallback_title, call.displayName))
            .setContentText(context.getString(R.string.coach_mark_text))
            .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.share_fallback_text)))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
        pending?.let {
            builder.setContentIntent(it).addAction(0, context.getString(R.string.coach_mark_open_dialer), it)
        }
        // Posted under the status id, so it replaces a processing notification for this call.
        notify(context, statusNotificationId(call.id), builder.build())
    }

    fun showProcessingNotification(context: Context, call: PendingCall) {
        // Ongoing, so the user cannot swipe it away; it stays until a later status notification
        // for the call replaces it or cancelStatusNotification removes it.
        val notification = NotificationCompat.Builder(context, CHANNEL_STATUS)
            .setSmallIcon(R.drawable.ic_stat_callforge)
            .setColor(context.getColor(R.color.callforge_primary))
            .setContentTitle(context.getString(R.string.processing_title, call.displayName))
            .setContentText(context.getString(R.string.processing_text))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setSilent(true)
            .setOngoing(true)
            .setAutoCancel(false)
            .build()
        notify(context, statusNotificationId(call.id), notification)
    }

    fun cancelStatusNotification(context: Context, callId: String) {
        NotificationManagerCompat.from(context).cancel(statusNotificationId(callId))
    }

    /** Cancels the status notification belonging to a server call id. */
    suspend fun cancelStatusNotificationForServerCall(context: Context, serverCallId: String) {
        // Scans every stored pending call; when none carries this server id, only the cancel below
        // runs.
        val local = PendingCallStore.get(context).all().find { it.serverCallId == serverCallId }
        local?.let { cancelStatusNotification(context, it.id) }
        // Also cancel the id computed from the server call id itself — same id formula as [statusNotificationId].
        NotificationManagerCompat.from(context).cancel(statusNotificationId(serverCallId))
    }

    fun showSummaryNotification(context: Context, call: PendingCall, summaryLine: String, serverCallId: String?) {
        // Tapping the summary opens the call detail screen when the server call id is known.
        val intent = if (serverCallId != null) {
            // NEW_TASK is added only to the detail intent; the home fallback intent is sent
            // without extra flags.
            CallDetailActivity.intent(context, serverCallId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        } else {
            Intent(context, MainActivity::class.java)
        }
        val pending = PendingIntent.getActivity(
            context,
            call.id.hashCode() + 3,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_SUMMARY)
            .setSmallIcon(R.drawable.ic_stat_callforge)
            .setColor(context.getColor(R.color.callforge_primary))
            .setContentTitle(context.getString(R.string.summary_title, call.displayName))
            .setContentText(summaryLine)
            .setStyle(NotificationCompat.BigTextStyle().bigText(summaryLine))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // Takes the call's status slot, replacing the processing notification.
        notify(context, statusNotificationId(call.id), notification)
    }

    /**
     * Unlike the summary, this requires a non-null server call id, since the approval screen is
     * opened with it.
     */
    fun showApprovalNotification(context: Context, call: PendingCall, serverCallId: String) {
        val pending = PendingIntent.getActivity(
            context,
            call.id.hashCode() + 5,
            TaskApprovalActivity.intent(context, serverCallId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_SUMMARY)
            .setSmallIcon(R.drawable.ic_stat_callforge)
            .setColor(context.getColor(R.color.callforge_primary))
            .setContentTitle(context.getString(R.string.approve_notif_title, call.displayName))
            .setContentText(context.getString(R.string.approve_notif_text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // Shares the status slot, so it replaces any processing or summary notification for the
        // call.
        notify(context, statusNotificationId(call.id), notification)
    }

    fun showErrorNotification(context: Context, call: PendingCall, message: String) {
        // No priority is set here, unlike the approval notification on the same channel.
        val notification = NotificationCompat.Builder(context, CHANNEL_SUMMARY)
            .setSmallIcon(R.drawable.ic_stat_callforge)
            .setColor(context.getColor(R.color.callforge_primary))
            .setContentTitle(context.getString(R.string.error_title, call.displayName))
            .setContentText(message)
            .setAutoCancel(true)
            .build()
        notify(context, statusNotificationId(call.id), notification)
    }

    /** Ongoing, silent notification on the service channel. */
    fun serviceNotification(context: Context): Notification =
        NotificationCompat.Builder(context, CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_stat_callforge)
            .setColor(context.getColor(R.color.callforge_primary))
            .setContentTitle(context.getString(R.string.service_title))
            .setContentText(context.getString(R.string.service_text))
            .setOngoing(true)
            .setSilent(true)
            .build()

    /**
     * Returned rather than posted and without content text; it uses the low-importance status
     * channel instead of the service channel.
     */
    fun uploadForegroundNotification(context: Context): Notification =
        NotificationCompat.Builder(context, CHANNEL_STATUS)
            .setSmallIcon(R.drawable.ic_stat_callforge)
            .setColor(context.getColor(R.color.callforge_primary))
            .setContentTitle(context.getString(R.string.uploading_title))
            .setOngoing(true)
            .setSilent(true)
            .build()

    /**
     * Example: a hash of 0x12345678 keeps its low 16 bits, 0x5678, giving 0x25678. This range
     * stays clear of consent ids in the 0x10000 range, the service id 1 and the brief id 31553;
     * call ids whose hashes share the low 16 bits share one status notification.
     */
    private fun statusNotificationId(callId: String) = 0x20000 or (callId.hashCode() and 0xFFFF)

    /**
     * When POST_NOTIFICATIONS is not granted, the notification is dropped with no error and no
     * retry.
     */
    private fun notify(context: Context, id: Int, notification: Notification) {
        val granted = ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) {
            NotificationManagerCompat.from(context).notify(id, notification)
        }
    }
}
