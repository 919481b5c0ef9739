package io.openim.android.ouicore.repository;

import static io.openim.android.ouicore.StandInSession.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.StandInSession;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.ConversationFolder;
import io.openim.android.ouicore.im.HistoryClearManager;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.sdk.models.Message;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandIn;

/** Folders, retention, typing, discovery privacy and personal QR against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class)
public class RepositoryServicesTest {
    private static final String CHAT = "si_1001_1002";
    private StandIn server;
    /** The error code of the latest refused QR or privacy request. */
    private final AtomicReference<Integer> refused = new AtomicReference<>();

    @Before
    public void start() throws Exception {
        server = StandInSession.start();
    }

    @After
    public void stop() {
        StandInSession.logout();
    }

    @Test
    public void folderIsCreatedAndListsItsConversations() {
        StandInSession.login("alice", "alice123");
        ConversationFolderRepository folders = ConversationFolderRepository.getInstance();
        folders.loadCacheForCurrentUser();
        AtomicReference<ConversationFolder> created = new AtomicReference<>();
        folders.create(" Work ", new ConversationFolderRepository.CreateCallback() {
            @Override
            public void onCreated(ConversationFolder folder) {
                created.set(folder);
            }

            @Override
            public void onError(String message) {
            }
        });
        await(() -> created.get() != null);
        AtomicBoolean moved = new AtomicBoolean();
        folders.move(CHAT, created.get().id, callback(moved, null));
        await(moved::get);
        // The list read back from the server holds the folder with its conversation.
        folders.refresh();
        await(() -> !folders.loading.val());
        ConversationFolder folder = folders.findFolderForConversation(CHAT);
        assertEquals("Work", folder.name);
        assertEquals(Collections.singletonList(CHAT), folder.conversationIDs);
        assertSame(folder, folders.findFolder(created.get().id));

        AtomicReference<String> error = new AtomicReference<>();
        folders.create("Work", new ConversationFolderRepository.CreateCallback() {
            @Override
            public void onCreated(ConversationFolder folder) {
            }

            @Override
            public void onError(String message) {
                error.set(message);
            }
        });
        await(() -> error.get() != null);
        assertEquals("FolderNameExists", error.get());
        assertEquals(1, folders.folders.val().size());

        AtomicBoolean renamed = new AtomicBoolean();
        folders.rename(created.get().id, " Home ", callback(renamed, null));
        await(renamed::get);
        folders.refresh();
        await(() -> !folders.loading.val());
        assertEquals("Home", folders.findFolder(created.get().id).name);
        AtomicBoolean deleted = new AtomicBoolean();
        folders.delete(created.get().id, callback(deleted, null));
        await(deleted::get);
        folders.refresh();
        await(() -> !folders.loading.val());
        assertTrue(folders.folders.val().isEmpty());
    }

    @Test
    public void retentionSettingIsStoredAndClearsTheOlderMessages() {
        StandInSession.login("alice", "alice123");
        RetentionRepository repository = new RetentionRepository(BaseApp.inst(), "1001", "1002");
        RetentionPolicy initial = read(repository);
        assertEquals(0, initial.days);
        AtomicReference<RetentionPolicy> saved = new AtomicReference<>();
        repository.save(initial, 7, policyCallback(saved, null));
        await(() -> saved.get() != null);
        assertEquals(7, saved.get().days);
        assertEquals(initial.version + 1, saved.get().version);
        assertNull(repository.pending());
        assertEquals(7, RetentionRepository.cachedPolicy("1002").days);

        // Applied: the seed's messages are older than 7 days, so the chat's history is cleared.
        AtomicBoolean synced = new AtomicBoolean();
        HistoryClearManager.getInstance().syncFromServer(() -> synced.set(true));
        await(synced::get);
        Message seeded = new Message();
        seeded.setSendID("1002");
        seeded.setRecvID("1001");
        seeded.setSeq(2);
        assertFalse(HistoryClearManager.getInstance().shouldKeep(seeded));

        // A save against the version read before is refused, and may be tried again after a read.
        AtomicReference<String> refused = new AtomicReference<>();
        repository.save(initial, 0, policyCallback(null, refused));
        await(() -> refused.get() != null);
        assertEquals("true 设置未保存，请刷新后重试。", refused.get());
        assertNull(repository.pending());
    }

    @Test
    public void policiesChangedByThePeerAreReadAtLogin() {
        StandInSession.login("bob", "bob123");
        RetentionRepository repository = new RetentionRepository(BaseApp.inst(), "1002", "1001");
        AtomicReference<RetentionPolicy> saved = new AtomicReference<>();
        repository.save(read(repository), 7, policyCallback(saved, null));
        await(() -> saved.get() != null);
        StandInSession.logout();
        StandInSession.login("alice", "alice123");
        await(() -> RetentionRepository.cachedPolicy("1002") != null);
        assertEquals(7, RetentionRepository.cachedPolicy("1002").days);
    }

    @Test
    public void typingStateIsSentAndExpires() {
        StandInSession.login("reviewer", "review123");
        DelegatedTypingState.Scope scope = new DelegatedTypingState.Scope("9001",
            BaseApp.inst().loginCertificate.chatToken, "1001", "1002", "handling-session-0001", "1002", 1);
        DelegatedTypingState.Publisher publisher = new DelegatedTypingState.Publisher(() -> scope,
            DelegatedTypingApi::send, SystemClock::uptimeMillis, DelegatedTypingApi.scheduler(Common.UIHandler),
            null);
        publisher.edit(true);
        await(() -> {
            JSONObject states = server.state().data.getJSONObject("typingStates");
            return states != null && states.getJSONObject("1002>1001") != null;
        });
        StandInSession.logout();

        StandInSession.login("alice", "alice123");
        // Alice hears that Bob's side is typing, reads the state and shows it until it expires.
        await(() -> DelegatedTypingApi.hints.getValue() != null);
        assertArrayEquals(new String[]{CHAT, "1002"}, DelegatedTypingApi.hints.getValue());
        List<Boolean> shown = new ArrayList<>();
        DelegatedTypingState.Projection projection = new DelegatedTypingState.Projection(CHAT, "1002",
            () -> true, completion -> DelegatedTypingApi.read("1002", completion), SystemClock::uptimeMillis,
            DelegatedTypingApi.scheduler(Common.UIHandler), shown::add);
        projection.refresh();
        await(() -> !shown.isEmpty());
        assertEquals(Collections.singletonList(true), shown);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of(true, false), shown);
    }

    @Test
    public void privacyAndPersonalQrRoundTrip() {
        // Signed out, the server refuses both.
        PersonalQrRepository.getInstance().get(qrCallback(new AtomicReference<>()));
        await(() -> refused.get() != null);
        assertEquals(1501, refused.getAndSet(null).intValue());
        DiscoveryPrivacyRepository.getInstance().get(privacyCallback(new AtomicReference<>()));
        await(() -> refused.get() != null);
        assertEquals(1501, refused.get().intValue());

        StandInSession.login("alice", "alice123");
        AtomicReference<PersonalQrRepository.PersonalQr> qr = new AtomicReference<>();
        PersonalQrRepository.getInstance().get(qrCallback(qr));
        await(() -> qr.get() != null);
        assertEquals("alice", qr.get().publicUserID);
        StandInSession.logout();

        StandInSession.login("bob", "bob123");
        AtomicReference<PersonalQrRepository.ResolvedTarget> target = new AtomicReference<>();
        PersonalQrRepository.getInstance().resolve(qr.get().qrText, qrCallback(target));
        await(() -> target.get() != null);
        assertEquals("1001", target.get().userID);
        assertEquals("Alice", target.get().nickname);
        StandInSession.logout();

        StandInSession.login("alice", "alice123");
        AtomicReference<DiscoveryPrivacyRepository.Settings> settings = new AtomicReference<>();
        DiscoveryPrivacyRepository.getInstance().set(DiscoveryPrivacyRepository.FIELD_QR_CODE, false,
            privacyCallback(settings));
        await(() -> settings.get() != null);
        settings.set(null);
        DiscoveryPrivacyRepository.getInstance().get(privacyCallback(settings));
        await(() -> settings.get() != null);
        assertFalse(settings.get().allowQRCode);
        assertTrue(settings.get().allowIDSearch);
        StandInSession.logout();

        // With finding by QR code turned off, the code opens nothing.
        StandInSession.login("bob", "bob123");
        AtomicBoolean answered = new AtomicBoolean();
        target.set(null);
        PersonalQrRepository.getInstance().resolve(qr.get().qrText,
            new PersonalQrRepository.Callback<PersonalQrRepository.ResolvedTarget>() {
                @Override
                public void onSuccess(PersonalQrRepository.ResolvedTarget value) {
                    target.set(value);
                    answered.set(true);
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });
        await(answered::get);
        assertNull(target.get());
    }

    private static RetentionPolicy read(RetentionRepository repository) {
        AtomicReference<RetentionPolicy> policy = new AtomicReference<>();
        repository.read(policyCallback(policy, null));
        await(() -> policy.get() != null);
        return policy.get();
    }

    private static RetentionRepository.Callback policyCallback(AtomicReference<RetentionPolicy> success,
                                                               AtomicReference<String> failure) {
        return new RetentionRepository.Callback() {
            @Override
            public void success(RetentionPolicy policy) {
                if (success != null) success.set(policy);
            }

            @Override
            public void failure(boolean retryable, String message) {
                if (failure != null) failure.set(retryable + " " + message);
            }
        };
    }

    private static ConversationFolderRepository.Callback callback(AtomicBoolean done, AtomicReference<String> error) {
        return new ConversationFolderRepository.Callback() {
            @Override
            public void onSuccess() {
                done.set(true);
            }

            @Override
            public void onError(String message) {
                if (error != null) error.set(message);
            }
        };
    }

    private <T> PersonalQrRepository.Callback<T> qrCallback(AtomicReference<T> result) {
        return new PersonalQrRepository.Callback<T>() {
            @Override
            public void onSuccess(T value) {
                result.set(value);
            }

            @Override
            public void onError(int errorCode, String message) {
                refused.set(errorCode);
            }
        };
    }

    private DiscoveryPrivacyRepository.Callback privacyCallback(
        AtomicReference<DiscoveryPrivacyRepository.Settings> result) {
        return new DiscoveryPrivacyRepository.Callback() {
            @Override
            public void onSuccess(DiscoveryPrivacyRepository.Settings value) {
                result.set(value);
            }

            @Override
            public void onError(int errorCode, String message) {
                refused.set(errorCode);
            }
        };
    }
}
