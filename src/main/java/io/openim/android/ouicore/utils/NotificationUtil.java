/*
 * Creates the app's notification channels, posts and cancels notifications, and keeps a saved
 * record tying each posted message notification to its conversation and message IDs so it can be
 * dismissed later. `builder` creates a missing channel before it sets category and priority.
 * `sendNotify` posts unless MessageMutationManager suppresses the notification, then reports the
 * posted ID to the optional MessageAppearance hook. Owner records are kept as a SharedPreferences
 * string set: registerMessageNotification and associateActiveNotification write them, and the
 * cancel methods read them alongside the conversation and message IDs carried in active
 * notifications' extras. Notifications without those extras are matched by title, text and post
 * time within a three-minute window.
 */
package io.openim.android.ouicore.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.im.MessageMutationManager;
import io.openim.android.sdk.models.Message;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class NotificationUtil {

	/**
	 * Chat message channel. `builder` gives this channel and the two Oplus channels the message
	 * category, a badge number of 1 and high priority.
	 */
	public static final String MSG_NOTIFICATION = "msg_notification";
	/**
	 * Incoming call channel. Its channel is created silent and may bypass Do Not Disturb, and
	 * `builder` gives it call category and maximum priority.
	 */
	public static final String CALL_CHANNEL_ID = "incoming_call_v5";
	/**
	 * Only used to exclude notifications on this channel in isMessageNotification; this class
	 * never creates the channel.
	 */
	public static final String RESIDENT_SERVICE = "resident_Service";
	public static final String ONGOING_CALL_CHANNEL_ID = "ongoing_call";
	public static final String OPLUS_SERVICE_CHANNEL_ID = "push_oplus_category_service";
	public static final String OPLUS_IMPORTANT_CHANNEL_ID = "push_oplus_category_important";
	/**
	 * Extras keys that message notifications carry. The suppression check, association,
	 * cancellation and read-matching logic all read these three values back from posted
	 * notifications.
	 */
	public static final String EXTRA_CONVERSATION_ID = "io.openim.android.notification.CONVERSATION_ID";
	public static final String EXTRA_CLIENT_MESSAGE_ID = "io.openim.android.notification.CLIENT_MESSAGE_ID";
	public static final String EXTRA_SERVER_MESSAGE_ID = "io.openim.android.notification.SERVER_MESSAGE_ID";
	private static final String TAG = "NotificationUtil";
	private static final String NOTIFICATION_OWNER_PREFS = "notification_conversation_owner";
	private static final String KEY_NOTIFICATION_OWNERS = "notification_owners";
	private static final String NOTIFICATION_PERMISSION_PREFS = "notification_permission_state";
	private static final String KEY_NOTIFICATION_PERMISSION_PROMPT_HANDLED = "prompt_handled";
	/**
	 * Joins the fields of an owner record. Each field is passed through Uri.encode, which escapes
	 * this control character, so a tag or ID can never split a record.
	 */
	private static final String OWNER_SEPARATOR = "\u001F";
	/**
	 * 3 * 60 * 1000 = 180000 ms: the largest gap allowed between a notification's post time and a
	 * message time when matching by content instead of by IDs.
	 */
	private static final long VENDOR_ASSOCIATION_WINDOW_MS = 3 * 60 * 1000L;
	/**
	 * Upper bound on saved owner records; registerMessageNotification trims the set when a new
	 * record pushes it past this size.
	 */
	private static final int MAX_TRACKED_NOTIFICATIONS = 128;
	/**
	 * Optional hooks installed through the setters; null means no decoration or reply action.
	 * Callers copy them into a local first, so the null check and the call use the same object.
	 */
	private static MessageAppearance messageAppearance;
	private static MessageReplyAction messageReplyAction;

	/**
	 * Lets the appearance hook decorate a builder before posting; a RuntimeException from the hook
	 * is swallowed so the notification can still be posted.
	 */
	public static void prepareMessageAppearance(NotificationCompat.Builder builder,
			Message message, int notificationId, String tag, String conversationId) {
		try {
			MessageAppearance appearance = messageAppearance;
			if (appearance != null)
				appearance.prepare(builder, message, notificationId, tag, conversationId);
		} catch (RuntimeException ignored) {
			// Appearance is decorative. It must not be able to suppress message delivery.
		}
	}

	/**
	 * Forwards a message to the appearance hook's `received`; any RuntimeException is dropped
	 * silently.
	 */
	public static void enrichMessageAppearance(Message message) {
		try {
			MessageAppearance appearance = messageAppearance;
			if (appearance != null)
				appearance.received(message);
		} catch (RuntimeException ignored) {
		}
	}

	/**
	 * Forwards a conversation ID to the hook's `removed`. No cancel method in this class calls it,
	 * so callers must pair it with cancellation themselves.
	 */
	public static void removeMessageAppearance(String conversationId) {
		try {
			MessageAppearance appearance = messageAppearance;
			if (appearance != null)
				appearance.removed(conversationId);
		} catch (RuntimeException ignored) {
		}
	}

	/**
	 * Unlike the appearance calls, exceptions from the reply hook are not caught. The hook is
	 * skipped when no action is installed or the message is null.
	 */
	public static void attachMessageReply(NotificationCompat.Builder builder, Message message,
			int notificationId) {
		MessageReplyAction action = messageReplyAction;
		if (action != null && message != null)
			action.attach(builder, message, notificationId);
	}

	/**
	 * Returns a builder with the small icon set. On API 26+ it first makes sure the channel
	 * exists, because a notification posted to a channel that does not exist is not shown. For
	 * example, builder(CALL_CHANNEL_ID) gets CATEGORY_CALL and PRIORITY_MAX, while
	 * ONGOING_CALL_CHANNEL_ID gets only the icon.
	 */
	public static NotificationCompat.Builder builder(String id) {
		NotificationManager nm = getNotificationManager();
		if (Build.VERSION.SDK_INT >= 26) {
			ensureChannelCreated(nm, id);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(BaseApp.inst(), id).setSmallIcon(
				R.drawable.ic_notification_rallevik);
		if (Objects.equals(id, MSG_NOTIFICATION)
				|| Objects.equals(id, OPLUS_SERVICE_CHANNEL_ID)
				|| Objects.equals(id, OPLUS_IMPORTANT_CHANNEL_ID)) {
			builder.setCategory(NotificationCompat.CATEGORY_MESSAGE).setNumber(
					1).setPriority(NotificationCompat.PRIORITY_HIGH);
			// Before API 26 there are no channels, so sound and vibration go on the notification
			// itself. On 26+ they come from the channel settings.
			if (Build.VERSION.SDK_INT < 26) {
				builder.setSound(messageSoundUri(BaseApp.inst())).setDefaults(
						Notification.DEFAULT_VIBRATE);
			}
		} else if (Objects.equals(id, CALL_CHANNEL_ID)) {
			builder.setCategory(NotificationCompat.CATEGORY_CALL)
					.setPriority(NotificationCompat.PRIORITY_MAX);
		}
		return builder;
	}

	/**
	 * Creates only the message, call and ongoing-call channels up front; the Oplus channels are
	 * created only when `builder` is asked for one of them.
	 */
	public static void ensureChannelsCreated() {
		if (Build.VERSION.SDK_INT < 26) return;
		NotificationManager nm = getNotificationManager();
		ensureChannelCreated(nm, MSG_NOTIFICATION);
		ensureChannelCreated(nm, CALL_CHANNEL_ID);
		ensureChannelCreated(nm, ONGOING_CALL_CHANNEL_ID);
	}

	/**
	 * Deletes the app's own OPPO classification channels.
	 */
	public static void removeAppCreatedOplusClassificationChannels() {
		// Deletes both Oplus channels on API 26+. A later builder() call for either ID creates it
		// again.
		if (Build.VERSION.SDK_INT < 26) return;
		NotificationManager nm = getNotificationManager();
		if (nm == null) return;
		nm.deleteNotificationChannel(OPLUS_SERVICE_CHANNEL_ID);
		nm.deleteNotificationChannel(OPLUS_IMPORTANT_CHANNEL_ID);
		L.i(TAG, "removed app-created OPPO classification channels for OPush migration");
	}

	private static NotificationManager getNotificationManager() {
		return (NotificationManager) BaseApp.inst()
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Creates a known channel only when it is absent, so an existing channel's settings are left
	 * alone. `channelCreated` means "was missing before this call" and is used only in the log
	 * line. An unknown ID is never created, but it is logged if it already exists.
	 */
	private static void ensureChannelCreated(NotificationManager nm, String targetId) {
		if (nm == null || targetId == null) return;
		boolean channelCreated = nm.getNotificationChannel(targetId) == null;
		if (channelCreated) {
			if (Objects.equals(targetId, MSG_NOTIFICATION)) {
				buildMsgNotificationChannel(nm);
			} else if (Objects.equals(targetId, CALL_CHANNEL_ID)) {
				buildCallNotificationChannel(nm);
			} else if (Objects.equals(targetId, ONGOING_CALL_CHANNEL_ID)) {
				buildOngoingCallNotificationChannel(nm);
			} else if (Objects.equals(targetId, OPLUS_SERVICE_CHANNEL_ID)) {
				buildOplusNotificationChannel(nm, targetId,
						BaseApp.inst().getString(R.string.oplus_service_notification));
			} else if (Objects.equals(targetId, OPLUS_IMPORTANT_CHANNEL_ID)) {
				buildOplusNotificationChannel(nm, targetId,
						BaseApp.inst().getString(R.string.oplus_important_notification));
			}
		}
		NotificationChannel channel = nm.getNotificationChannel(targetId);
		if (channel != null) {
			L.i(TAG,
					"push channel ready id=" + targetId + " importance="
							+ channel.getImportance() + " state="
							+ (channelCreated ? "created" : "exists"));
		}
	}

	/**
	 * Any Throwable counts as "enabled", so a failed query never leads
	 * shouldShowNotificationDisabledHint to show the hint.
	 */
	public static boolean areNotificationsEnabled(Context context) {
		try {
			return NotificationManagerCompat.from(context).areNotificationsEnabled();
		} catch (Throwable ignored) {
			return true;
		}
	}

	/**
	 * Opens the app's notification settings on API 26+, or the app-details screen before that.
	 */
	public static void openNotificationSettings(Context context) {
		Intent intent;
		if (Build.VERSION.SDK_INT >= 26) {
			intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
					Settings.EXTRA_APP_PACKAGE, context.getPackageName());
		} else {
			intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
					Uri.fromParts("package", context.getPackageName(), null));
		}
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Throwable ignored) {
			// If the first screen cannot be started, the app-details screen is tried instead. A
			// failure here propagates to the caller.
			Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
					Uri.fromParts("package", context.getPackageName(), null));
			if (!(context instanceof Activity)) fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(fallback);
		}
	}

	/**
	 * High importance, content hidden on a locked screen, vibration, a badge and the bundled
	 * message_ring sound with notification audio attributes.
	 */
	private static void buildMsgNotificationChannel(NotificationManager nm) {
		if (nm == null) return;
		NotificationChannel channel = new NotificationChannel(MSG_NOTIFICATION,
				BaseApp.inst().getString(R.string.msg_notification),
				NotificationManager.IMPORTANCE_HIGH);
		channel.setBypassDnd(false);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		channel.enableLights(false);
		channel.enableVibration(true);
		channel.setShowBadge(true);

		AudioAttributes attributes = new AudioAttributes.Builder().setContentType(
				AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(
				AudioAttributes.USAGE_NOTIFICATION).build();
		channel.setSound(messageSoundUri(BaseApp.inst()), attributes);
		nm.createNotificationChannel(channel);
	}

	/**
	 * Silent (null sound) because call alerting is handled elsewhere. It may bypass Do Not
	 * Disturb, shows fully on the lock screen and has no badge.
	 */
	private static void buildCallNotificationChannel(NotificationManager nm) {
		if (nm == null) return;
		NotificationChannel channel = new NotificationChannel(CALL_CHANNEL_ID,
				BaseApp.inst().getString(R.string.audio_video_service),
				NotificationManager.IMPORTANCE_HIGH);
		channel.setShowBadge(false);
		channel.setBypassDnd(true);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		channel.enableLights(true);
		channel.enableVibration(true);
		channel.setSound(null, null);
		nm.createNotificationChannel(channel);
	}

	/**
	 * Low importance with no sound, lights or badge, for ongoing-call notifications.
	 */
	private static void buildOngoingCallNotificationChannel(NotificationManager nm) {
		if (nm == null) return;
		NotificationChannel channel = new NotificationChannel(ONGOING_CALL_CHANNEL_ID,
				BaseApp.inst().getString(R.string.voice_calls), NotificationManager.IMPORTANCE_LOW);
		channel.setShowBadge(false);
		channel.setBypassDnd(false);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		channel.enableLights(false);
		channel.setSound(null, null);
		nm.createNotificationChannel(channel);
	}

	/**
	 * Both Oplus channels share the same description string; only the ID and name differ between
	 * them.
	 */
	private static void buildOplusNotificationChannel(NotificationManager nm, String channelId,
                                                     String channelName) {
        if (nm == null) return;
        NotificationChannel channel = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(
                BaseApp.inst().getString(R.string.oplus_service_notification_description));
        channel.setBypassDnd(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setShowBadge(true);

        AudioAttributes attributes = new AudioAttributes.Builder().setContentType(
                AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(
                AudioAttributes.USAGE_NOTIFICATION).build();
        channel.setSound(messageSoundUri(BaseApp.inst()), attributes);
        nm.createNotificationChannel(channel);
    }

	/**
	 * Saves a flag that the permission prompt has been dealt with.
	 * shouldShowNotificationDisabledHint reads it back through
	 * wasNotificationPermissionPromptHandled.
	 */
	public static void markNotificationPermissionPromptHandled(Context context) {
		context.getApplicationContext().getSharedPreferences(NOTIFICATION_PERMISSION_PREFS,
				Context.MODE_PRIVATE).edit().putBoolean(KEY_NOTIFICATION_PERMISSION_PROMPT_HANDLED,
						true).apply();
	}

	public static boolean wasNotificationPermissionPromptHandled(Context context) {
		return context.getApplicationContext().getSharedPreferences(NOTIFICATION_PERMISSION_PREFS,
				Context.MODE_PRIVATE).getBoolean(KEY_NOTIFICATION_PERMISSION_PROMPT_HANDLED, false);
	}

	/**
	 * Returns false until the prompt has been handled, and true only after that if notifications
	 * are off.
	 */
	public static boolean shouldShowNotificationDisabledHint(Context context) {
		if (!wasNotificationPermissionPromptHandled(context)) return false;
		return !areNotificationsEnabled(context);
	}

	/**
	 * Builds an android.resource URI pointing at the app's raw/message_ring sound. It is used for
	 * both channel sounds and legacy builder sounds.
	 */
	public static Uri messageSoundUri(Context context) {
		return Uri.parse(
				ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/message_ring");
	}

	/**
	 * Ongoing and call notifications are never suppressed. For other notifications, the decision
	 * goes to MessageMutationManager using the three ID extras, any of which may be null.
	 */
	public static boolean isSuppressedRecipientNotification(Notification notification) {
		if (notification == null || notification.extras == null
				|| (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0
				|| Notification.CATEGORY_CALL.equals(notification.category)) return false;
		Bundle extras = notification.extras;
		return MessageMutationManager.getInstance().suppressesRecipientNotification(
				extras.getString(EXTRA_CONVERSATION_ID), extras.getString(EXTRA_CLIENT_MESSAGE_ID),
				extras.getString(EXTRA_SERVER_MESSAGE_ID));
	}

	/**
	 * Posts the notification. A failed notify is logged and returns before the `posted` hook runs,
	 * so the hook only sees IDs that were actually posted.
	 */
	public static void sendNotify(int id, Notification notification) {
		if (notification == null || isSuppressedRecipientNotification(notification)) return;
		NotificationManager manager = (NotificationManager) BaseApp.inst()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null) return;
		try {
			L.i(TAG, "posting notification id=" + id + " channel="
							+ (Build.VERSION.SDK_INT >= 26 ? notification.getChannelId()
									: "legacy") + " priority=" + notification.priority
							+ " category=" + notification.category);
			manager.notify(id, notification);
		} catch (RuntimeException e) {
			L.e(TAG, "Unable to post notification id=" + id + ", error=" + e.getMessage());
			return;
		}
		try {
			MessageAppearance appearance = messageAppearance;
			if (appearance != null)
				appearance.posted(id);
		} catch (RuntimeException ignored) {
			// Appearance is decorative. It must not be able to suppress message delivery.
		}
	}

	/**
	 * Cancels the untagged notification with this ID only. Owner records are not updated.
	 */
	public static void cancelNotify(int id) {
		NotificationManager manager = (NotificationManager) BaseApp.inst()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null) return;
		try {
			manager.cancel(id);
		} catch (RuntimeException e) {
			L.e(TAG, "Unable to cancel notification id=" + id + ", error=" + e.getMessage());
		}
	}

	/**
	 * Writes a record with empty message IDs. exactMessageIdentityMatches never matches such a
	 * record, so it can be cleared by conversation but not by exact message.
	 */
	public static void registerConversationNotification(Context context, String conversationID,
			int notificationID, String expectedMessageTag) {
		registerMessageNotification(context, conversationID, notificationID, expectedMessageTag,
				null, null);
	}

	/**
	 * Remember the conversation and message associated with a posted notification.
	 */
	public static void registerMessageNotification(Context context, String conversationID,
			int notificationID, String expectedMessageTag, String clientMessageID,
			String serverMessageID) {
		// Record format: encode(tag) SEP id SEP encode(conversation) SEP encode(client ID) SEP
		// encode(server ID). For example, a null tag, id 7 and conversation "si_a_b" give "" SEP
		// "7" SEP "si_a_b" SEP "" SEP "".
		if (TextUtils.isEmpty(conversationID)) return;
		// The notification slot, its tag and the owning message are stored as one value.
		SharedPreferences preferences = ownerPreferences(context);
		// Copies the stored set, because the set returned by getStringSet must not be modified in
		// place.
		Set<String> owners = new HashSet<>(
				preferences.getStringSet(KEY_NOTIFICATION_OWNERS, new HashSet<String>()));
		String identity = notificationIdentity(expectedMessageTag, notificationID);
		// Drops any earlier record for the same tag and ID, so a reused slot points at the newest
		// owner. The trailing separator in the prefix stops id 7 from matching id 70.
		owners.removeIf(owner -> owner.startsWith(identity + OWNER_SEPARATOR));
		owners.add(identity + OWNER_SEPARATOR + Uri.encode(conversationID) + OWNER_SEPARATOR
				+ Uri.encode(valueOrEmpty(clientMessageID)) + OWNER_SEPARATOR
				+ Uri.encode(valueOrEmpty(serverMessageID)));
		// Keeps only 128 entries, taken from the end of the list. Which entries survive follows
		// HashSet iteration order, not insertion order.
		if (owners.size() > MAX_TRACKED_NOTIFICATIONS) {
			List<String> ownerList = new ArrayList<>(owners);
			owners = new HashSet<>(
					ownerList.subList(ownerList.size() - MAX_TRACKED_NOTIFICATIONS,
							ownerList.size()));
		}
		preferences.edit().putStringSet(KEY_NOTIFICATION_OWNERS, owners).apply();
	}

	/**
	 * Link an active, not yet owned message notification to the given conversation and message.
	 * Returns false when no single candidate can be chosen.
	 */
	public static boolean associateActiveNotification(Context context, String conversationID,
			long messageSendTimeMillis, String expectedTitle, String expectedText) {
		return associateActiveNotification(context, conversationID, messageSendTimeMillis,
				expectedTitle, expectedText, null, null);
	}

	/**
	 * Selection order for each unowned, non-summary message notification whose conversation extra
	 * is empty or equal. An exact ID match, or (when no IDs are given) an equal conversation
	 * extra, wins at once. Otherwise the candidate must fall within the time window and is ranked
	 * by text score.
	 */
	public static boolean associateActiveNotification(Context context, String conversationID,
			long messageSendTimeMillis, String expectedTitle, String expectedText,
			String clientMessageID, String serverMessageID) {
		if (TextUtils.isEmpty(conversationID)) return false;
		NotificationManager manager = (NotificationManager) context.getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null) return false;
		final StatusBarNotification[] active;
		try {
			active = manager.getActiveNotifications();
		} catch (RuntimeException e) {
			L.w(TAG, "Unable to inspect active notifications: " + e.getMessage());
			return false;
		}

		// A non-positive time becomes "now", so the window is then measured against the current
		// time.
		long expectedTime = normalizeTimestamp(messageSendTimeMillis);
		boolean exactIdentity = !TextUtils.isEmpty(clientMessageID)
				|| !TextUtils.isEmpty(serverMessageID);
		StatusBarNotification best = null;
		long bestDelta = Long.MAX_VALUE;
		boolean ambiguous = false;
		for (StatusBarNotification sbn : active) {
			if (sbn == null || !isMessageNotification(sbn.getNotification())) continue;
			String owner = findNotificationOwner(context, sbn.getTag(), sbn.getId());
			if (!TextUtils.isEmpty(owner)) continue;
			Bundle extras = sbn.getNotification().extras;
			String extractedConversationID = extras == null ? null
					: extras.getString(EXTRA_CONVERSATION_ID);
			// A notification that names a different chat is never selected.
			if (!TextUtils.isEmpty(extractedConversationID)
					&& !TextUtils.equals(conversationID, extractedConversationID))
				continue;
			if (isGroupSummary(sbn.getNotification())) continue;
			String extractedClientID = extras == null ? null
					: extras.getString(EXTRA_CLIENT_MESSAGE_ID);
			String extractedServerID = extras == null ? null
					: extras.getString(EXTRA_SERVER_MESSAGE_ID);
			boolean messageMetadataPresent = !TextUtils.isEmpty(extractedClientID)
					|| !TextUtils.isEmpty(extractedServerID);
			if (messageMetadataPresent && exactIdentity) {
				if (!exactMessageIdentityMatches(clientMessageID, serverMessageID,
						extractedClientID, extractedServerID))
					continue;
				// An ID match ends the search and clears any ambiguity found earlier.
				best = sbn;
				ambiguous = false;
				bestDelta = 0L;
				break;
			}
			if (!exactIdentity && TextUtils.equals(conversationID, extractedConversationID)) {
				// Without message IDs to compare, a notification carrying the same conversation
				// ID is taken directly.
				best = sbn;
				ambiguous = false;
				bestDelta = 0L;
				break;
			}
			// Time distance in ms between the post time and the normalized message time;
			// candidates more than 180000 ms away are dropped.
			long delta = Math.abs(sbn.getPostTime() - expectedTime);
			if (delta > VENDOR_ASSOCIATION_WINDOW_MS) continue;
			int textScore = notificationTextScore(extras, expectedTitle, expectedText);
			if (exactIdentity) {
				// Without IDs on the notification, require both title and text to match and
				// give up when more than one candidate does.
				if (textScore != 6) continue;
				if (best != null) {
					ambiguous = true;
					continue;
				}
			} else if (textScore <= 0) {
				// Timestamp proximity alone is not enough.
				continue;
			} else {
				// A matching visible title/body is treated as stronger than a small timestamp
				// difference.
				delta = Math.max(0L, delta - (long) textScore * 10_000L);
			}
			if (delta < bestDelta) {
				best = sbn;
				bestDelta = delta;
				ambiguous = false;
			}
		}
		// Registering the winner under its real tag and ID means later scans see it as owned and
		// skip it.
		if (best == null || ambiguous) return false;
		registerMessageNotification(context, conversationID, best.getId(), best.getTag(),
				clientMessageID, serverMessageID);
		L.i(TAG, "associated notification id=" + best.getId()
				+ " conversationID=" + conversationID);
		return true;
	}

	/**
	 * Convenience overload that clears a conversation without any read-message matching.
	 */
	public static void cancelConversationNotifications(Context context, String conversationID) {
		cancelConversationNotifications(context, conversationID, (Message[]) null);
	}

	/**
	 * Cancels the tracked records for the conversation, then any active notification whose extras
	 * name it. It saves the remaining records and finally runs read-message matching. Records are
	 * removed even if their cancel failed, because `cancel` only logs.
	 */
	public static void cancelConversationNotifications(Context context, String conversationID,
			Message... readMessages) {
		if (TextUtils.isEmpty(conversationID)) return;
		Context appContext = context.getApplicationContext();
		NotificationManager manager = (NotificationManager) appContext.getSystemService(
				Context.NOTIFICATION_SERVICE);
		if (manager == null) return;
		SharedPreferences preferences = ownerPreferences(appContext);
		Set<String> owners = new HashSet<>(
				preferences.getStringSet(KEY_NOTIFICATION_OWNERS, new HashSet<String>()));
		Set<String> remainingOwners = new HashSet<>();
		for (String encodedOwner : owners) {
			// Records that fail to parse are kept as they are, not discarded.
			NotificationOwner owner = parseOwner(encodedOwner);
			if (owner != null && TextUtils.equals(conversationID, owner.conversationID)) {
				cancel(manager, owner.tag, owner.notificationID);
			} else {
				remainingOwners.add(encodedOwner);
			}
		}
		try {
			// Also cancel untracked notifications whose extras carry this conversation ID.
			for (StatusBarNotification active : manager.getActiveNotifications()) {
				Bundle extras = active.getNotification().extras;
				if (extras != null && TextUtils.equals(conversationID,
						extras.getString(EXTRA_CONVERSATION_ID))) {
					cancel(manager, active.getTag(), active.getId());
				}
			}
		} catch (RuntimeException e) {
			L.w(TAG, "Unable to inspect notifications while clearing chat: " + e.getMessage());
		}
		preferences.edit().putStringSet(KEY_NOTIFICATION_OWNERS, remainingOwners).apply();
		cancelMatchingReadMessageNotifications(manager, readMessages);
	}

	/**
	 * Cancels every active notification that passes isMessageNotification, then deletes all owner
	 * records. If listing active notifications throws, the records are kept.
	 */
	public static void cancelAllMessageNotifications(Context context) {
		NotificationManager manager = (NotificationManager) context.getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null) return;
		try {
			for (StatusBarNotification active : manager.getActiveNotifications()) {
				if (active != null && isMessageNotification(active.getNotification()))
					cancel(manager, active.getTag(), active.getId());
			}
			ownerPreferences(context).edit().remove(KEY_NOTIFICATION_OWNERS).apply();
		} catch (RuntimeException e) {
			L.w(TAG, "Unable to clear read message notifications: " + e.getMessage());
		}
	}

	/**
	 * Dismiss the notifications of one exact message.
	 */
	public static void cancelMessageNotifications(Context context, String conversationID,
			String clientMessageID, String serverMessageID) {
		cancelMessageNotifications(context, conversationID, clientMessageID, serverMessageID, false);
	}

	/**
	 * Like {@link #cancelMessageNotifications(Context, String, String, String)}, but throws when
	 * notifications cannot be inspected or cancelled, or the owner records cannot be saved.
	 */
	public static void cancelMessageNotificationsRequired(Context context, String conversationID,
			String clientMessageID, String serverMessageID) {
		cancelMessageNotifications(context, conversationID, clientMessageID, serverMessageID, true);
	}

	/**
	 * Needs at least one message ID. With `strict`, a missing manager, a failed listing, a failed
	 * cancel or a failed save all throw. Otherwise a failed listing becomes an empty array, and
	 * every matching record is then cancelled by its stored tag and ID without checking the slot.
	 */
	private static void cancelMessageNotifications(Context context, String conversationID,
			String clientMessageID, String serverMessageID, boolean strict) {
		if (TextUtils.isEmpty(clientMessageID) && TextUtils.isEmpty(serverMessageID)) return;
		Context app = context.getApplicationContext();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null) {
			if (strict) throw new IllegalStateException("通知服务暂不可用");
			return;
		}
		StatusBarNotification[] active;
		try {
			active = manager.getActiveNotifications();
		} catch (RuntimeException e) {
			if (strict) throw e;
			active = new StatusBarNotification[0];
		}
		SharedPreferences preferences = ownerPreferences(app);
		Set<String> owners = new HashSet<>(preferences.getStringSet(
				KEY_NOTIFICATION_OWNERS, new HashSet<String>()));
		Set<String> remainingOwners = new HashSet<>();
		for (String encodedOwner : owners) {
			NotificationOwner owner = parseOwner(encodedOwner);
			// An empty conversation ID means the record's conversation is not checked.
			boolean conversationMatches = TextUtils.isEmpty(conversationID)
					|| (owner != null && TextUtils.equals(conversationID, owner.conversationID));
			if (owner == null || !conversationMatches
					|| !exactMessageIdentityMatches(clientMessageID, serverMessageID,
							owner.clientMessageID, owner.serverMessageID)) {
				remainingOwners.add(encodedOwner);
				continue;
			}
			boolean stillNeedsOwnerRecord = false;
			for (StatusBarNotification notification : active) {
				// Finds the live notification in this record's slot; null and empty tags count as
				// equal.
				if (notification.getId() == owner.notificationID
						&& TextUtils.equals(
								TextUtils.isEmpty(notification.getTag()) ? "" : notification.getTag(),
								TextUtils.isEmpty(owner.tag) ? "" : owner.tag)) {
					// If the slot now holds an ongoing or call notification, or extras naming
					// another conversation or message, the slot was reused. The record is then
					// kept and nothing is cancelled.
					Notification current = notification.getNotification();
					if ((current.flags & Notification.FLAG_ONGOING_EVENT) != 0
							|| TextUtils.equals(current.category, Notification.CATEGORY_CALL))
						stillNeedsOwnerRecord = true;
					Bundle extras = current.extras;
					if (extras != null) {
						String currentConversationID = extras.getString(EXTRA_CONVERSATION_ID);
						String currentClientID = extras.getString(EXTRA_CLIENT_MESSAGE_ID);
						String currentServerID = extras.getString(EXTRA_SERVER_MESSAGE_ID);
						if ((!TextUtils.isEmpty(conversationID)
								&& !TextUtils.isEmpty(currentConversationID)
								&& !TextUtils.equals(conversationID, currentConversationID))
								|| ((!TextUtils.isEmpty(currentClientID)
										|| !TextUtils.isEmpty(currentServerID))
										&& !exactMessageIdentityMatches(clientMessageID, serverMessageID,
												currentClientID, currentServerID)))
							stillNeedsOwnerRecord = true;
					}
				}
			}
			if (stillNeedsOwnerRecord) {
				remainingOwners.add(encodedOwner);
				continue;
			}
			cancelExact(manager, owner.tag, owner.notificationID, strict);
		}
		try {
			// Second pass for notifications that have no owner record: a non-ongoing, non-call
			// notification whose extras carry matching IDs (and conversation, if one was given) is
			// cancelled.
			for (StatusBarNotification notification : active) {
				if ((notification.getNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0
						|| TextUtils.equals(notification.getNotification().category,
								Notification.CATEGORY_CALL))
					continue;
				Bundle extras = notification.getNotification().extras;
				if (extras == null) continue;
				if ((TextUtils.isEmpty(conversationID)
						|| TextUtils.equals(conversationID, extras.getString(EXTRA_CONVERSATION_ID)))
						&& exactMessageIdentityMatches(clientMessageID, serverMessageID,
								extras.getString(EXTRA_CLIENT_MESSAGE_ID),
								extras.getString(EXTRA_SERVER_MESSAGE_ID))) {
					cancelExact(manager, notification.getTag(), notification.getId(), strict);
				}
			}
		} catch (RuntimeException e) {
			if (strict) throw e;
			L.w(TAG, "Unable to inspect notifications while clearing message: " + e.getMessage());
		}
		// commit() writes synchronously and reports failure, so strict callers learn that the
		// records were not saved. apply() does neither.
		if (strict) {
			// In strict mode the owner records must be written synchronously.
			if (!preferences.edit().putStringSet(KEY_NOTIFICATION_OWNERS, remainingOwners).commit())
				throw new IllegalStateException("通知清理记录保存失败");
		} else {
			preferences.edit().putStringSet(KEY_NOTIFICATION_OWNERS, remainingOwners).apply();
		}
	}

	/**
	 * Fails on any conflict between two non-empty IDs, then requires at least one non-empty ID to
	 * be equal. For example, c1/s1 against c1/"" matches, and c1/s1 against c1/s2 fails. c1/""
	 * against ""/s9 fails, and two all-empty pairs never match.
	 */
	private static boolean exactMessageIdentityMatches(String expectedClientID,
			String expectedServerID, String actualClientID, String actualServerID) {
		// A field missing on either side does not veto a match that the other field proves.
		if (!TextUtils.isEmpty(expectedClientID) && !TextUtils.isEmpty(actualClientID)
				&& !TextUtils.equals(expectedClientID, actualClientID)) return false;
		if (!TextUtils.isEmpty(expectedServerID) && !TextUtils.isEmpty(actualServerID)
				&& !TextUtils.equals(expectedServerID, actualServerID)) return false;
		return (!TextUtils.isEmpty(expectedClientID)
				&& TextUtils.equals(expectedClientID, actualClientID))
				|| (!TextUtils.isEmpty(expectedServerID)
						&& TextUtils.equals(expectedServerID, actualServerID));
	}

	/**
	 * In strict mode, exceptions from cancel reach the caller instead of being logged and ignored.
	 */
	private static void cancelExact(NotificationManager manager, String tag, int id,
			boolean strict) {
		if (!strict) {
			cancel(manager, tag, id);
			return;
		}
		if (TextUtils.isEmpty(tag)) manager.cancel(id);
		else manager.cancel(tag, id);
	}

	private static SharedPreferences ownerPreferences(Context context) {
		return context.getApplicationContext().getSharedPreferences(NOTIFICATION_OWNER_PREFS,
				Context.MODE_PRIVATE);
	}

	/**
	 * Returns the decoded part of the first record after this slot's prefix: the conversation and
	 * message fields, still joined. Callers only test whether it is empty.
	 */
	private static String findNotificationOwner(Context context, String tag, int notificationID) {
		String prefix = notificationIdentity(tag, notificationID) + OWNER_SEPARATOR;
		for (String encodedOwner : ownerPreferences(context).getStringSet(
				KEY_NOTIFICATION_OWNERS, new HashSet<String>())) {
			if (!encodedOwner.startsWith(prefix)) continue;
			return Uri.decode(encodedOwner.substring(prefix.length()));
		}
		return null;
	}

	/**
	 * Null and empty tags produce the same identity, "" SEP id.
	 */
	private static String notificationIdentity(String tag, int notificationID) {
		return Uri.encode(tag == null ? "" : tag) + OWNER_SEPARATOR + notificationID;
	}

	/**
	 * The -1 limit keeps trailing empty fields, so a record ending in two empty message IDs still
	 * splits into 5 parts. Three-part records get empty message IDs, and a non-numeric ID makes
	 * the method return null.
	 */
	private static NotificationOwner parseOwner(String encodedOwner) {
		if (TextUtils.isEmpty(encodedOwner)) return null;
		String[] parts = encodedOwner.split(OWNER_SEPARATOR, -1);
		if (parts.length != 3 && parts.length != 5) return null;
		try {
			return new NotificationOwner(Uri.decode(parts[0]), Integer.parseInt(parts[1]),
					Uri.decode(parts[2]),
					parts.length == 5 ? Uri.decode(parts[3]) : "",
					parts.length == 5 ? Uri.decode(parts[4]) : "");
		} catch (RuntimeException ignored) {
			return null;
		}
	}

	/**
	 * An empty tag uses the untagged cancel. Failures are only logged, so callers continue with
	 * the next notification.
	 */
	private static void cancel(NotificationManager manager, String tag, int notificationID) {
		try {
			if (TextUtils.isEmpty(tag)) manager.cancel(notificationID);
			else manager.cancel(tag, notificationID);
		} catch (RuntimeException e) {
			L.w(TAG, "Unable to cancel conversation notification id=" + notificationID
					+ ": " + e.getMessage());
		}
	}

	/** Exclude the foreground-call surface and other non-chat notifications from message pruning. */
	private static boolean isMessageNotification(Notification notification) {
		if (notification == null) return false;
		if ((notification.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0
				|| (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0
				|| TextUtils.equals(notification.category, Notification.CATEGORY_CALL)
				|| TextUtils.equals(notification.category, Notification.CATEGORY_SERVICE))
			return false;
		if (Build.VERSION.SDK_INT >= 26) {
			String channelId = notification.getChannelId();
			if (TextUtils.equals(channelId, CALL_CHANNEL_ID)
					|| TextUtils.equals(channelId, ONGOING_CALL_CHANNEL_ID)
					|| TextUtils.equals(channelId, RESIDENT_SERVICE))
				return false;
			if (TextUtils.equals(channelId, MSG_NOTIFICATION)
					|| TextUtils.equals(channelId, OPLUS_SERVICE_CHANNEL_ID)
					|| TextUtils.equals(channelId, OPLUS_IMPORTANT_CHANNEL_ID))
				return true;
		}
		Bundle extras = notification.extras;
		boolean hasNotificationText = extras != null && (!TextUtils.isEmpty(
				extras.getCharSequence(Notification.EXTRA_TITLE)) || !TextUtils.isEmpty(
				extras.getCharSequence(Notification.EXTRA_TEXT)));
		return (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0
				&& hasNotificationText;
	}

	/**
	 * Only matches and cancels notifications; owner records are left unchanged.
	 */
	public static void dismissReadMessageNotifications(Context context, Message... readMessages) {
		NotificationManager manager = (NotificationManager) context.getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) cancelMatchingReadMessageNotifications(manager, readMessages);
	}

	/**
	 * Cancel the message notifications matching the read messages. A notification without
	 * message IDs is cancelled only when it is the single content match for a message.
	 */
	private static void cancelMatchingReadMessageNotifications(NotificationManager manager,
			Message[] readMessages) {
		if (readMessages == null || readMessages.length == 0) return;
		try {
			StatusBarNotification[] active = manager.getActiveNotifications();
			Set<StatusBarNotification> matches = new HashSet<>();
			for (Message readMessage : readMessages) {
				StatusBarNotification dataMatch = null;
				boolean ambiguousDataMatch = false;
				for (StatusBarNotification candidate : active) {
					if (candidate == null || candidate.getNotification() == null
							|| isGroupSummary(candidate.getNotification())
							|| !isMessageNotification(candidate.getNotification())
							|| !matchesReadMessage(candidate, readMessage)) continue;
					Bundle extras = candidate.getNotification().extras;
					if (TextUtils.isEmpty(extras.getString(EXTRA_CLIENT_MESSAGE_ID))
							&& TextUtils.isEmpty(extras.getString(EXTRA_SERVER_MESSAGE_ID))) {
						// A content-only match must be unique for this message.
						if (dataMatch != null) ambiguousDataMatch = true;
						dataMatch = candidate;
					} else {
						matches.add(candidate);
					}
				}
				if (!ambiguousDataMatch && dataMatch != null) matches.add(dataMatch);
			}
			for (StatusBarNotification match : matches) {
				cancel(manager, match.getTag(), match.getId());
			}
			if (!matches.isEmpty()) cancelOrphanedMessageSummaries(manager);
		} catch (RuntimeException e) {
			L.w(TAG, "Unable to match read manufacturer notifications: " + e.getMessage());
		}
	}

	/**
	 * A one-to-one message (no group ID) needs title equal to the sender nickname and text equal
	 * to the parsed body. A group message needs text equal to the body or "nickname: body", posted
	 * within 180000 ms of the later of send and create time. For example, "Ann: hi" matches Ann's
	 * group message "hi" posted 60 s earlier.
	 */
	private static boolean matchesReadMessage(StatusBarNotification candidate, Message readMessage) {
		if (readMessage == null || candidate.getNotification().extras == null) return false;
		Bundle extras = candidate.getNotification().extras;
		String clientMessageID = extras.getString(EXTRA_CLIENT_MESSAGE_ID);
		String serverMessageID = extras.getString(EXTRA_SERVER_MESSAGE_ID);
		// When the notification carries message IDs, only the IDs decide.
		if (!TextUtils.isEmpty(clientMessageID) || !TextUtils.isEmpty(serverMessageID))
			return exactMessageIdentityMatches(readMessage.getClientMsgID(),
					readMessage.getServerMsgID(), clientMessageID, serverMessageID);
		// Otherwise compare the visible content; group messages also need a post time close to
		// the message time.
		String actualTitle = textValue(
				extras.getCharSequence(Notification.EXTRA_TITLE));
		String actualText = textValue(extras.getCharSequence(Notification.EXTRA_TEXT));
		String readTitle = textValue(readMessage.getSenderNickname());
		String readBody = "";
		// If parsing the message body throws, the body stays empty and the content match fails
		// below.
		try {
			readBody = textValue(IMUtil.getMsgParse(readMessage, false));
		} catch (RuntimeException ignored) {
		}
		if (TextUtils.isEmpty(readBody) || TextUtils.isEmpty(actualText)) return false;
		if (TextUtils.isEmpty(readMessage.getGroupID())) {
			return !TextUtils.isEmpty(readTitle) && TextUtils.equals(actualTitle, readTitle)
					&& TextUtils.equals(actualText, readBody);
		}
		if (TextUtils.equals(actualText, readBody) || (!TextUtils.isEmpty(readTitle)
				&& TextUtils.equals(actualText, readTitle + ": " + readBody))) {
			long expectedTime = normalizeTimestamp(Math.max(readMessage.getSendTime(),
					readMessage.getCreateTime()));
			return expectedTime > 0L && Math.abs(candidate.getPostTime()
					- expectedTime) <= VENDOR_ASSOCIATION_WINDOW_MS;
		}
		return false;
	}

	/**
	 * Lists active notifications again after the cancellations. A message group summary is
	 * cancelled when no non-summary notification shares its group key.
	 */
	private static void cancelOrphanedMessageSummaries(NotificationManager manager) {
		StatusBarNotification[] activeNotifications = manager.getActiveNotifications();
		for (StatusBarNotification candidate : activeNotifications) {
			if (candidate == null || candidate.getNotification() == null
					|| !isGroupSummary(candidate.getNotification())
					|| !isMessageNotification(candidate.getNotification())) continue;
			boolean childExists = false;
			for (StatusBarNotification active : activeNotifications) {
				if (active != null && active != candidate && active.getNotification() != null
						&& !isGroupSummary(active.getNotification())
						&& TextUtils.equals(candidate.getGroupKey(), active.getGroupKey())) {
					childExists = true;
					break;
				}
			}
			if (!childExists) cancel(manager, candidate.getTag(), candidate.getId());
		}
	}

	private static String textValue(CharSequence value) {
		return value == null ? "" : value.toString().trim();
	}

	private static boolean isGroupSummary(Notification notification) {
		return notification != null
				&& (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0;
	}

	/**
	 * Scores 2 for an equal non-empty title and 4 for an equal non-empty text, so the result is 0,
	 * 2, 4 or 6.
	 */
	private static int notificationTextScore(Bundle extras, String title, String text) {
		if (extras == null) return 0;
		String actualTitle = String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE, ""));
		String actualText = String.valueOf(extras.getCharSequence(Notification.EXTRA_TEXT, ""));
		int score = 0;
		if (!TextUtils.isEmpty(title) && TextUtils.equals(title, actualTitle)) score += 2;
		if (!TextUtils.isEmpty(text) && TextUtils.equals(text, actualText)) score += 4;
		return score;
	}

	/**
	 * Non-positive values become the current time. Values below 100_000_000_000 are taken as
	 * seconds, so 1_700_000_000 becomes 1_700_000_000_000 ms, while a millisecond value is
	 * returned unchanged.
	 */
	private static long normalizeTimestamp(long value) {
		if (value <= 0) return System.currentTimeMillis();
		// Values this small are taken as seconds.
		return value < 100_000_000_000L ? value * 1_000L : value;
	}

	public static void setMessageAppearance(MessageAppearance appearance) {
		messageAppearance = appearance;
	}

	public static void setMessageReplyAction(MessageReplyAction action) {
		messageReplyAction = action;
	}

	private static String valueOrEmpty(String value) {
		return value == null ? "" : value;
	}

	/**
	 * Hook contract: `prepare` is called by prepareMessageAppearance, `posted` by sendNotify after
	 * a successful notify, `received` by enrichMessageAppearance and `removed` by
	 * removeMessageAppearance.
	 */
	public interface MessageAppearance {
		void prepare(NotificationCompat.Builder builder, Message message, int notificationId,
				String expectedTag, String conversationId);

		void posted(int notificationId);

		void received(Message message);

		void removed(String conversationId);
	}

	/**
	 * Called from attachMessageReply with a non-null message to add a reply action to the builder.
	 */
	public interface MessageReplyAction {
		void attach(NotificationCompat.Builder builder, Message message, int notificationId);
	}

	/**
	 * Parsed form of one owner record. Records saved with three fields have empty client and
	 * server IDs.
	 */
	private static final class NotificationOwner {
		final String tag;
		final int notificationID;
		final String conversationID;
		final String clientMessageID;
		final String serverMessageID;

		NotificationOwner(String tag, int notificationID, String conversationID,
				String clientMessageID, String serverMessageID) {
			this.tag = tag;
			this.notificationID = notificationID;
			this.conversationID = conversationID;
			this.clientMessageID = clientMessageID;
			this.serverMessageID = serverMessageID;
		}
	}
}
