package io.openim.android.ouicore.im;

import static io.openim.android.ouicore.StandInSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import io.openim.android.demo.push.PushNotificationHelper;
import io.openim.android.demo.push.PushPayloadParser;
import io.openim.android.ouicore.StandInSession;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.SearchParams;
import io.openim.android.sdk.models.SearchResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import standin.MessageMutationArea;
import standin.StandIn;

/** Edits, deletions, revokes, clears and retirements made on the server reach the local messages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class)
public class MessageServicesTest {
    private static final String CHAT = "si_1001_1002";
    private StandIn server;
    private final List<Set<String>> changes = new CopyOnWriteArrayList<>();
    private final MessageMutationManager.Listener listener = changes::add;

    @Before
    public void start() throws Exception {
        server = StandInSession.start();
        MessageMutationManager.getInstance().addListener(listener);
    }

    @After
    public void stop() {
        MessageMutationManager.getInstance().removeListener(listener);
        StandInSession.logout();
    }

    @Test
    public void editOnTheServerRewritesTheLocalMessage() {
        StandInSession.login("alice", "alice123");
        notify(local("c-1002-1"));
        MessageMutationArea.edit(server.state(), "1002", CHAT, "c-1002-1", 101,
            "{\"content\":\"Hello again, Alice\"}", false);
        // The business notification reaches the app through the IM SDK's listener.
        await(() -> changes.contains(Collections.singleton(CHAT)));
        Message message = local("c-1002-1");
        assertTrue(MessageMutationManager.getInstance().applyToMessage(message));
        assertEquals("Hello again, Alice", message.getTextElem().getContent());
        assertEquals(0, notifications().length);

        // A sync the server refuses (a stale token) reports its refusal.
        BaseApp.inst().loginCertificate.chatToken = "stale";
        MessageMutationManager.getInstance().syncFromServer();
        await(() -> ShadowLog.getLogsForTag("MessageMutation").stream()
            .anyMatch(log -> log.msg.equals("mutation sync rejected: TokenInvalid")));
    }

    @Test
    public void deletionMadeWhileSignedOutIsSyncedAtLoginAndRemovesTheMessage() {
        MessageMutationArea.delete(server.state(), "1001", CHAT, "c-1001-1");
        Message copy = new Message();
        copy.setClientMsgID("c-1001-1");
        copy.setSendID("1001");
        copy.setRecvID("1002");
        notify(copy);
        StandInSession.login("alice", "alice123");
        // The SDK's copy is deleted, and the manager hides the message wherever it shows up.
        await(() -> local("c-1001-1") == null
            && !MessageMutationManager.getInstance().applyToMessage(copy) && notifications().length == 0);
    }

    @Test
    public void revokeForTheRecipientBecomesANoticeAndDeletionRemovesIt() {
        StandInSession.login("alice", "alice123");
        notify(local("c-1002-1"));
        MessageMutationArea.recordRecipientView(server.state(), CHAT, "c-1002-1", "revoked", "op-revoke-1");
        await(() -> {
            Message message = local("c-1002-1");
            return MessageMutationManager.getInstance().applyToMessage(message)
                && message.getContentType() == 2101;
        });
        Message revoked = local("c-1002-1");
        MessageMutationManager.getInstance().applyToMessage(revoked);
        assertEquals("对方已撤回", revoked.getNotificationElem().getDefaultTips());
        assertTrue(MessageMutationManager.getInstance().suppressesRecipientNotification(CHAT, "c-1002-1", ""));
        await(() -> notifications().length == 0);

        MessageMutationArea.recordRecipientView(server.state(), CHAT, "c-1002-1", "deleted", "op-delete-1");
        await(() -> local("c-1002-1") == null);
    }

    @Test
    public void clearsAndRetirementsHideMessagesOnlyAfterRecovery() {
        MessageMutationArea.clearHistory(server.state(), "1001", CHAT, 1);
        MessageMutationArea.retire(server.state(), "1002");
        StandInSession.login("alice", "alice123");
        AtomicReference<List<Message>> shown = new AtomicReference<>();
        AccountRecoveryCoordinator.getInstance().beforeDisplay("chat", () -> {
            List<Message> messages = new ArrayList<>(Arrays.asList(local("c-1001-1"), local("c-1002-1")));
            MessageMutationManager.getInstance().applyToMessages(messages);
            shown.set(messages);
        });
        await(() -> shown.get() != null);
        // seq 1 is cleared for Alice, and Bob's message is from a retired identity.
        assertEquals(Collections.emptyList(), shown.get());
    }

    @Test
    public void syncRetryAnswersOnlyWhileSignedIn() {
        AtomicReference<String> result = new AtomicReference<>();
        OnBase<String> callback = new OnBase<String>() {
            @Override
            public void onError(int code, String error) {
                result.set("error " + code);
            }

            @Override
            public void onSuccess(String data) {
                result.set("synced");
            }
        };
        MessageSyncRequest.retry(callback);
        assertEquals("error -1", result.get());
        StandInSession.login("alice", "alice123");
        result.set(null);
        MessageSyncRequest.retry(callback);
        await(() -> result.get() != null);
        assertEquals("synced", result.get());
    }

    /** Posts the message's system notification as a push delivers it. */
    private static void notify(Message message) {
        PushPayloadParser.ParsedPayload pushed = new PushPayloadParser.ParsedPayload();
        pushed.message = message;
        PushNotificationHelper.notifyParsedMessage(BaseApp.inst(), pushed);
        assertEquals(1, notifications().length);
    }

    private static StatusBarNotification[] notifications() {
        return BaseApp.inst().getSystemService(NotificationManager.class).getActiveNotifications();
    }

    /** The message as the IM SDK's local store holds it, or null. */
    private static Message local(String clientMsgID) {
        AtomicReference<SearchResult> found = new AtomicReference<>();
        SearchParams params = new SearchParams();
        params.setConversationID(CHAT);
        params.setClientMsgIDList(Collections.singletonList(clientMsgID));
        OpenIMClient.getInstance().messageManager.findMessageList(new OnBase<SearchResult>() {
            @Override
            public void onSuccess(SearchResult data) {
                found.set(data);
            }
        }, Collections.singletonList(params));
        await(() -> found.get() != null);
        return found.get().getFindResultItems().isEmpty()
            ? null : found.get().getFindResultItems().get(0).getMessageList().get(0);
    }
}
