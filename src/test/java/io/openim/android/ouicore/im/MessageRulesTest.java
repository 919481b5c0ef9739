package io.openim.android.ouicore.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.StandInSession;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.sdk.models.CustomElem;
import io.openim.android.sdk.models.Message;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Rules of the message overlays, notices and prompts, without a server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class)
public class MessageRulesTest {
    @Before
    public void signIn() {
        StandInSession.logout();
        LoginCertificate certificate = new LoginCertificate();
        certificate.userID = "1001";
        certificate.chatToken = "chat";
        certificate.imToken = "im";
        BaseApp.inst().setLoginCertificate(certificate);
    }

    @After
    public void signOut() {
        StandInSession.logout();
    }

    @Test
    public void deletionIsFinalAndALaterEditDoesNotBringTheMessageBack() {
        MessageMutationManager manager = MessageMutationManager.getInstance();
        manager.handleBusinessNotification(notice(MessageMutationPayloadParser.DELETED_KEY, 100, null));
        manager.handleBusinessNotification(notice(MessageMutationPayloadParser.EDITED_KEY, 200, "late edit"));
        assertFalse(manager.applyToMessage(message("c-9", 101)));
    }

    @Test
    public void businessPayloadIsFoundInsideItsNotificationButNotInsideOtherMessages() {
        String inner = notice(MessageMutationPayloadParser.EDITED_KEY, 100, "hi");
        String wrapped = new JSONObject().fluentPut("contentType", 2001).fluentPut("detail", inner).toJSONString();
        assertEquals("hi", MessageMutationPayloadParser.parseBusinessNotification(wrapped).text);
        String text = new JSONObject().fluentPut("contentType", 101).fluentPut("detail", inner).toJSONString();
        assertNull(MessageMutationPayloadParser.parseBusinessNotification(text));
        // The recipient refresh wants the integer 1; the picture refresh also reads "1".
        String refresh = "{\"key\":\"%s\",\"data\":{\"schemaVersion\":\"1\"}}";
        assertFalse(MessageMutationPayloadParser.isRecipientRefresh(
            String.format(refresh, MessageMutationPayloadParser.RECIPIENT_REFRESH_KEY)));
        assertTrue(MessageMutationPayloadParser.isSenderPictureRefresh(
            String.format(refresh, MessageMutationPayloadParser.SENDER_PICTURE_REFRESH_KEY)));
    }

    @Test
    public void deletingOneLiveLocationMessageHidesItsWholeSession() {
        MessageMutationManager manager = MessageMutationManager.getInstance();
        Message first = liveLocation("c-1", "session-1");
        Message later = liveLocation("c-2", "session-1");
        Message other = liveLocation("c-3", "session-2");
        manager.applyLocalDelete("si_1001_1002", first, 0);
        assertFalse(manager.applyToMessage(later));
        assertTrue(manager.applyToMessage(other));
        // The index survives a reload of the account's state.
        LiveLocationDeletionIndex restored = LiveLocationDeletionIndex.restore(serializedLocationIndex());
        assertTrue(restored.isDeleted(LiveLocationDeletionIndex.sessionKey("", "1002", "1001", "session-1")));
        try {
            LiveLocationDeletionIndex.restore("{\"sessions\":[]}");
            fail("a malformed index is refused");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void recipientPageIsRefusedForAForeignConversationOrABackwardView() {
        RecipientMessageState state = new RecipientMessageState("1001");
        JSONObject revoked = view("si_1001_1002", 1, "revoked");
        state.restore(state.preparePage(page(revoked)));
        assertRefused(state, page(view("si_1001_1003", 2, "deleted")), "消息会话不一致");
        JSONObject deleted = view("si_1001_1002", 2, "deleted");
        state.restore(state.preparePage(page(deleted)));
        assertRefused(state, page(view("si_1001_1002", 3, "revoked")), "消息状态转换无效");
        Message message = message("c-9", 101);
        assertFalse(state.applyTo(message));
    }

    @Test
    public void recoveryWaitsForBothSyncsAndRetriesWithGrowingDelays() {
        FakeRuntime runtime = new FakeRuntime();
        AccountRecoveryCoordinator coordinator = new AccountRecoveryCoordinator(runtime);
        List<String> shown = new ArrayList<>();
        runtime.identityOk = false;
        coordinator.beforeDisplay("chat", () -> shown.add("chat"));
        runtime.drain();
        assertTrue(shown.isEmpty());
        assertEquals(List.of(1500L), runtime.delays);
        runtime.retry();
        assertEquals(List.of(1500L, 3000L), runtime.delays);
        runtime.identityOk = true;
        runtime.retry();
        assertEquals(List.of("chat"), shown);
        // After a sign-out nothing registered earlier runs.
        coordinator.clearSession();
        runtime.identityOk = false;
        coordinator.beforeDisplay("later", () -> shown.add("later"));
        coordinator.clearSession();
        runtime.identityOk = true;
        runtime.drain();
        assertEquals(List.of("chat"), shown);
    }

    @Test
    public void promptPlaysOnceWithinItsQuietTime() throws Exception {
        BaseApp.inst().isAppBackground.setValue(false);
        // A device in the foreground with its notification volume up.
        AudioManager audio = (AudioManager) BaseApp.inst().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        MessagePromptPlayer.play();
        Field field = MessagePromptPlayer.class.getDeclaredField("pool");
        field.setAccessible(true);
        SoundPool pool = (SoundPool) field.get(null);
        shadowOf(pool).notifyResourceLoaded(R.raw.message_ring, true);
        shadowOf(Looper.getMainLooper()).idle();
        MessagePromptPlayer.play();
        assertEquals(1, shadowOf(pool).getResourcePlaybacks(R.raw.message_ring).size());
    }

    @Test
    public void endedCallRoomIsRememberedFromItsHistoryMessage() {
        Message hangUp = new Message();
        hangUp.setContentType(110);
        hangUp.setSendTime(System.currentTimeMillis());
        CustomElem elem = new CustomElem();
        elem.setData("{\"customType\":204,\"data\":{\"roomID\":\"room-7\"}}");
        hangUp.setCustomElem(elem);
        assertFalse(CallTerminalStateStore.isTerminated("room-7"));
        CallTerminalStateStore.observeMessage(hangUp);
        assertTrue(CallTerminalStateStore.isTerminated("room-7"));
        // An invitation is not an ended call.
        elem.setData("{\"customType\":200,\"data\":{\"roomID\":\"room-8\"}}");
        CallTerminalStateStore.observeMessage(hangUp);
        assertFalse(CallTerminalStateStore.isTerminated("room-8"));
    }

    @Test
    public void quickReplySendsOnceAndOnlyForItsAccount() {
        QuickReplySession session = new QuickReplySession("1001", "1002");
        assertEquals(0, session.begin("1003", "hi"));
        int first = session.begin("1001", "hi");
        assertEquals(0, session.begin("1001", "again"));
        assertTrue(session.finish(first, false));
        int second = session.begin("1001", "hi");
        assertFalse(session.finish(first, true));
        assertTrue(session.finish(second, true));
        assertEquals(0, session.begin("1001", "more"));
    }

    @Test
    public void noticeIsDeliveredOnceAndReadMarksMatchByID() {
        Message message = message("c-dup", 101);
        assertTrue(MessageNoticeDeduplicator.shouldDeliver(message));
        Message sameByServer = message("c-other", 101);
        sameByServer.setServerMsgID(message.getServerMsgID());
        assertFalse(MessageNoticeDeduplicator.shouldDeliver(sameByServer));
        MessageNoticeDeduplicator.markRead("si_1001_1002", message);
        assertTrue(MessageNoticeDeduplicator.wasRead("si_1001_1002", message));
        assertFalse(MessageNoticeDeduplicator.wasRead("si_1001_1003", message));
    }

    @Test
    public void notificationRouteSurvivesEncodingAndRefusesIncompleteRoutes() {
        Message message = message("c-route", 101);
        MessageNotificationRoute route = MessageNotificationRoute.fromMessage(message, "si_1001_1002");
        MessageNotificationRoute decoded = MessageNotificationRoute.decode(route.encode());
        assertEquals("c-route", decoded.toMessageAnchor().getClientMsgID());
        assertEquals("1002", decoded.peerUserID());
        message.setSendID(null);
        assertNull(MessageNotificationRoute.fromMessage(message, "si_1001_1002"));
        assertNull(MessageNotificationRoute.decode("not-base64!"));
    }

    @Test
    public void ordinarySendStateReachesListenersOnlyWithBothIDs() {
        List<String> heard = new ArrayList<>();
        OrdinarySendState.listeners.add((conversation, message) -> heard.add(conversation + "/" + message));
        try {
            assertTrue(OrdinarySendState.consume(
                "{\"businessKey\":\"ordinaryOutgoingChanged\",\"conversationID\":\"si_1\",\"clientMsgID\":\"\"}"));
            assertTrue(OrdinarySendState.consume(
                "{\"businessKey\":\"ordinaryOutgoingChanged\",\"conversationID\":\"si_1\",\"clientMsgID\":\"c\"}"));
            assertFalse(OrdinarySendState.consume("{\"businessKey\":\"other\",\"x\":\"ordinaryOutgoingChanged\"}"));
        } finally {
            OrdinarySendState.listeners.clear();
        }
        assertEquals(List.of("si_1/c"), heard);
    }

    @Test
    public void previewSnapshotIsACopyOfALivePicture() {
        Message picture = message("c-pic", 102);
        Message snapshot = MessagePreviewSnapshot.resolve(picture, m -> "c-pic".equals(m.getClientMsgID()));
        assertNotEquals(picture, snapshot);
        assertEquals("c-pic", snapshot.getClientMsgID());
        picture.setStatus(4);
        assertNull(MessagePreviewSnapshot.resolve(picture, m -> true));
    }

    @Test
    public void legacyEmojiTokensAreRewrittenAndDescribed() {
        assertEquals("a[聊往表情3]b", BundledEmojiText.normalizeForDisplay("a[微信表情3]b").toString());
        assertEquals("[表情][表情]", BundledEmojiText.accessibilityDescription("[聊往表情1][爱语表情2]"));
    }

    @Test
    public void callPushIsAcknowledgedOnlyWhenValidAndUnexpired() {
        String id = "abcdefghijklmnopqrstuv_-";
        assertTrue(CallPushAckPolicy.shouldAcknowledge(1, id, 0, 1000));
        assertFalse(CallPushAckPolicy.shouldAcknowledge(1, id, 1000, 1000));
        assertFalse(CallPushAckPolicy.shouldAcknowledge(2, id, 0, 1000));
        assertFalse(CallPushAckPolicy.shouldAcknowledge(1, id + "x", 0, 1000));
    }

    private static String notice(String key, long at, String text) {
        JSONObject data = new JSONObject().fluentPut("conversationID", "si_1001_1002")
            .fluentPut("serverMsgID", "s-9").fluentPut("clientMsgID", "c-9")
            .fluentPut("sendID", "1002").fluentPut("recvID", "1001").fluentPut("occurredAt", at)
            .fluentPut("eventID", "e-" + at).fluentPut("contentType", 101);
        if (text != null) data.put("text", text);
        return new JSONObject().fluentPut("key", key).fluentPut("data", data).toJSONString();
    }

    private static Message message(String clientMsgID, int contentType) {
        Message message = new Message();
        message.setClientMsgID(clientMsgID);
        message.setServerMsgID("s" + clientMsgID.substring(1));
        message.setSendID("1002");
        message.setRecvID("1001");
        message.setSessionType(1);
        message.setContentType(contentType);
        message.setSeq(9);
        message.setSendTime(1000);
        return message;
    }

    private static Message liveLocation(String clientMsgID, String session) {
        Message message = message(clientMsgID, 110);
        CustomElem elem = new CustomElem();
        elem.setData("{\"customType\":931,\"data\":{\"sessionId\":\"" + session + "\"}}");
        message.setCustomElem(elem);
        return message;
    }

    private static String serializedLocationIndex() {
        return BaseApp.inst().getSharedPreferences("message_mutations", 0).getAll().entrySet().stream()
            .filter(entry -> entry.getKey().startsWith("location_delete_v1_"))
            .map(entry -> (String) entry.getValue()).findFirst().orElse("");
    }

    private static JSONObject view(String conversationID, long revision, String view) {
        return new JSONObject().fluentPut("schemaVersion", 1).fluentPut("conversationID", conversationID)
            .fluentPut("senderUserID", "1002").fluentPut("recipientUserID", "1001")
            .fluentPut("clientMsgID", "c-9").fluentPut("serverMsgID", "s-9").fluentPut("sentAt", 1000L)
            .fluentPut("operationID", "op-" + revision).fluentPut("revision", revision)
            .fluentPut("view", view).fluentPut("changedAt", 2000L + revision);
    }

    private static JSONObject page(JSONObject view) {
        return new JSONObject().fluentPut("cursor", view.getLongValue("revision"))
            .fluentPut("upper", view.getLongValue("revision")).fluentPut("hasMore", false)
            .fluentPut("views", new JSONArray(List.of(view)));
    }

    private static void assertRefused(RecipientMessageState state, JSONObject page, String message) {
        try {
            state.preparePage(page);
            fail("refused: " + message);
        } catch (IllegalStateException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /** Runs posted work on demand and keeps delayed work until retry(). */
    private static final class FakeRuntime implements AccountRecoveryCoordinator.Runtime {
        final List<Runnable> posted = new ArrayList<>();
        final List<Runnable> delayed = new ArrayList<>();
        final List<Long> delays = new ArrayList<>();
        boolean identityOk = true;

        void drain() {
            while (!posted.isEmpty()) posted.remove(0).run();
        }

        void retry() {
            delayed.remove(0).run();
            drain();
        }

        @Override
        public AccountRecoveryCoordinator.Identity currentIdentity() {
            return new AccountRecoveryCoordinator.Identity("1001", "chat", "im");
        }

        @Override
        public void post(Runnable task) {
            posted.add(task);
        }

        @Override
        public void postDelayed(Runnable task, long delayMillis) {
            delayed.add(task);
            delays.add(delayMillis);
        }

        @Override
        public void removeCallbacks(Runnable task) {
            delayed.remove(task);
        }

        @Override
        public void syncHistory(Runnable onDone) {
            post(onDone);
        }

        @Override
        public void syncIdentity(Runnable onDone) {
            post(onDone);
        }

        @Override
        public boolean historySucceeded() {
            return true;
        }

        @Override
        public boolean identitySucceeded() {
            return identityOk;
        }
    }
}
