package io.openim.android.ouicore.repository;

import android.os.Looper;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.vm.State;
import io.openim.android.ouicore.diagnostics.AuditReadTrace;
import io.openim.android.ouicore.entity.AuditNotificationPreference;
import io.openim.android.ouicore.entity.AuditPresenceSnapshot;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.Constants;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * The reviewer's message-audit API on the business (chat) server, under
 * {@code customer_service/message_audit/}: capabilities, the audited one-to-one conversations and
 * their messages, marks, pins, presence and offline-reminder preferences. Every answer is the
 * {errCode, errMsg, errDlt, data} envelope; callbacks arrive on the main thread.
 */
public final class CustomerServiceRepository {
    private static final String BASE = "customer_service/message_audit/";
    private static final Scheduler MAIN = Schedulers.from(command -> Common.UIHandler.post(command));
    private static final CustomerServiceRepository INSTANCE = new CustomerServiceRepository();

    /** The latest capability set of the logged-in reviewer; null before the first answer. */
    public final State<Capabilities> capabilities = new State<>(null);
    public final AuditVisibilityState auditVisibility = new AuditVisibilityState();
    /** Revision of the server-side audit projection; listeners take the first value as baseline. */
    public final State<Long> auditProjectionChanged = new State<>(0L);
    /** The visibility generation, published whenever the audit scope changes. */
    public final State<Long> auditScopeChanged = new State<>(0L);

    private Disposable capabilityRead;
    private boolean capabilityRefreshAgain;

    private CustomerServiceRepository() {
    }

    public static CustomerServiceRepository getInstance() {
        return INSTANCE;
    }

    public interface Callback<T> {
        void onSuccess(T value);

        void onError(int code, String message);
    }

    /** The business code of an envelope; 0 is success, a missing envelope or code is not. */
    public static int responseCode(JSONObject json) {
        if (json == null || !(json.get("errCode") instanceof Number)) return -1;
        return json.getIntValue("errCode");
    }

    /** User text for a failed envelope. */
    public static String businessError(JSONObject json) {
        if (json == null) return CustomerServiceError.message(-1, null, null);
        return CustomerServiceError.message(responseCode(json), json.getString("errMsg"),
                json.getString("errDlt"));
    }

    // ---------------------------------------------------------------- capabilities, session

    /** Fetches the reviewer's capabilities; a call while one is in flight asks for one more read. */
    public void refreshCapabilities() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Common.UIHandler.post(this::refreshCapabilities);
            return;
        }
        if (capabilityRead != null && !capabilityRead.isDisposed()) {
            capabilityRefreshAgain = true;
            return;
        }
        LoginCertificate certificate = BaseApp.inst().loginCertificate;
        String reviewer = certificate == null ? "" : text(certificate.userID);
        String token = certificate == null ? "" : text(certificate.chatToken);
        String endpoint = Constants.getChatTokenUrl();
        if (reviewer.isEmpty() || token.isEmpty()) {
            applyCapabilities(null, reviewer, token, endpoint);
            return;
        }
        capabilityRead = read("capabilities/get", token, new JSONObject(), Capabilities::parse,
                new Callback<Capabilities>() {
                    @Override
                    public void onSuccess(Capabilities value) {
                        capabilityRead = null;
                        applyCapabilities(value, reviewer, token, endpoint);
                        again();
                    }

                    @Override
                    public void onError(int code, String message) {
                        capabilityRead = null;
                        // Lost access is an answer; a network failure keeps what is known.
                        if (code == 401 || code == 403 || code == 1002 || code == 1501
                                || code == 1503 || code == 1504) {
                            applyCapabilities(Capabilities.none(), reviewer, token, endpoint);
                        }
                        again();
                    }

                    private void again() {
                        if (capabilityRefreshAgain) {
                            capabilityRefreshAgain = false;
                            refreshCapabilities();
                        }
                    }
                });
    }

    /** A forced read after access was invalidated: drops a read in flight and starts another. */
    public void refreshCapabilitiesAfterInvalidation() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Common.UIHandler.post(this::refreshCapabilitiesAfterInvalidation);
            return;
        }
        if (capabilityRead != null) capabilityRead.dispose();
        capabilityRead = null;
        capabilityRefreshAgain = false;
        refreshCapabilities();
    }

    public void invalidateAuditVisibility() {
        long generation = auditVisibility.invalidate();
        publish(auditScopeChanged, generation);
    }

    private void applyCapabilities(Capabilities value, String reviewer, String token, String endpoint) {
        // Every answer is a confirmation, even one that changes nothing.
        boolean changed = auditVisibility.update(reviewer, token, endpoint,
                value != null && value.canAuditMessages(), value != null && value.isAuditSuperAdmin());
        capabilities.setValue(value);
        if (changed) auditScopeChanged.setValue(auditVisibility.generation());
    }

    /** The login this call was made under: reviewer, chat token, chat base and endpoint generation. */
    public AuditSession captureAuditSession() {
        LoginCertificate certificate = BaseApp.inst().loginCertificate;
        return new AuditSession(certificate == null ? "" : text(certificate.userID),
                certificate == null ? "" : text(certificate.chatToken),
                Constants.getChatTokenUrl(), AppEndpoints.generation());
    }

    public static final class AuditSession {
        final String reviewer;
        final String token;
        final String endpoint;
        final long endpointGeneration;

        AuditSession(String reviewer, String token, String endpoint, long endpointGeneration) {
            this.reviewer = reviewer;
            this.token = token;
            this.endpoint = endpoint;
            this.endpointGeneration = endpointGeneration;
        }

        /** True while the same login is active on the same chat base. */
        public boolean isCurrent() {
            LoginCertificate certificate = BaseApp.inst().loginCertificate;
            return !reviewer.isEmpty() && !token.isEmpty() && certificate != null
                    && reviewer.equals(certificate.userID) && token.equals(certificate.chatToken)
                    && endpoint.equals(Constants.getChatTokenUrl());
        }
    }

    // ---------------------------------------------------------------- reads

    public Disposable listAuditMessages(String conversationID, AuditCursor cursor, int limit,
                                        Callback<AuditMessagePage> callback) {
        return listAuditMessages(conversationID, cursor, limit, false, callback);
    }

    /** Messages newest first, paged back by (cursorTime, cursorMessageID); mediaOnly keeps images and videos. */
    public Disposable listAuditMessages(String conversationID, AuditCursor cursor, int limit,
                                        boolean mediaOnly, Callback<AuditMessagePage> callback) {
        JSONObject body = cursor(cursor).fluentPut("conversationID", text(conversationID))
                .fluentPut("limit", limit).fluentPut("mediaOnly", mediaOnly);
        return read("messages/list", token(), body,
                data -> data.toJavaObject(AuditMessagePage.class), callback);
    }

    /** The latest few messages of a conversation, for its compact card. */
    public Disposable listAuditCardMessages(String conversationID, Callback<AuditMessagePage> callback) {
        return listAuditMessages(conversationID, null, 8, false, callback);
    }

    /** Speech-to-text of one audited voice message: {"status": "completed"|"failed"|..., "text"}. */
    public Disposable transcribeAuditVoice(String conversationID, String messageID,
                                           Callback<JSONObject> callback) {
        JSONObject body = new JSONObject().fluentPut("conversationID", text(conversationID))
                .fluentPut("messageID", text(messageID));
        return read("voice/transcribe", token(), body, data -> data, callback);
    }

    /** The audit list, newest first; userID (may be empty) keeps the conversations of that user. */
    public Disposable listAuditConversations(String userID, AuditCursor cursor, int limit,
                                             Callback<AuditConversationPage> callback) {
        JSONObject body = cursor(cursor).fluentPut("userID", text(userID)).fluentPut("limit", limit);
        return read("conversations/list", token(), body, AuditConversationPage::parse, callback);
    }

    public Disposable searchAuditConversations(String keyword, AuditCursor cursor, int limit,
                                               Callback<AuditConversationPage> callback) {
        JSONObject body = cursor(cursor).fluentPut("keyword", text(keyword)).fluentPut("limit", limit);
        return read("conversations/search", token(), body, AuditConversationPage::parse, callback);
    }

    /** A server group ("intercepting", "all", "marked_users", "others_marked_users"). */
    public Disposable listGroupedAuditConversations(String group, String keyword, boolean keywordSearch,
                                                    AuditCursor cursor, int limit,
                                                    Callback<AuditConversationPage> callback) {
        JSONObject body = cursor(cursor).fluentPut("group", text(group)).fluentPut("keyword", text(keyword))
                .fluentPut("keywordSearch", keywordSearch).fluentPut("limit", limit);
        return read("conversations/grouped", token(), body, AuditConversationPage::parse, callback);
    }

    /** Conversations with a live call, by connection time; unscoped reads are not fixed to one user. */
    public Disposable listOngoingAuditConversations(String keyword, boolean unscoped, AuditCursor cursor,
                                                    int limit, Callback<AuditConversationPage> callback) {
        JSONObject body = cursor(cursor).fluentPut("keyword", text(keyword)).fluentPut("unscoped", unscoped)
                .fluentPut("limit", limit);
        return read("conversations/ongoing", token(), body, AuditConversationPage::parse, callback);
    }

    /** Marked conversations, by mark time; markScope is "mine" or "others". */
    public Disposable listMarkedAuditConversations(AuditCursor cursor, int limit, String markScope,
                                                   Callback<AuditConversationPage> callback) {
        JSONObject body = cursor(cursor).fluentPut("scope", text(markScope)).fluentPut("limit", limit);
        return read("conversation_marks/list", token(), body, AuditConversationPage::parse, callback);
    }

    /** The reviewer's user marks, with their pins; withProfiles adds the marked users' profiles. */
    public Disposable listAuditMarks(AuditCursor cursor, int limit, boolean withProfiles,
                                     Callback<AuditMarkPage> callback) {
        JSONObject body = cursor(cursor).fluentPut("limit", limit).fluentPut("withProfiles", withProfiles);
        return read("marks/list", token(), body, data -> {
            AuditMarkPage page = data.toJavaObject(AuditMarkPage.class);
            if (page.profiles == null) page.profiles = new HashMap<>();
            if (page.marks == null) page.marks = new ArrayList<>();
            return page;
        }, callback);
    }

    public Disposable getAuditRealPresence(AuditSession session, List<String> userIDs,
                                           Callback<Map<String, AuditPresenceSnapshot>> callback) {
        if (!session.isCurrent()) return refuse(callback);
        JSONObject body = new JSONObject().fluentPut("userIDs", new ArrayList<>(userIDs));
        return read("presence/get", session.token, body, data -> {
            Map<String, AuditPresenceSnapshot> result = new LinkedHashMap<>();
            JSONArray list = data.getJSONArray("presence");
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    AuditPresenceSnapshot snapshot = list.getJSONObject(i).toJavaObject(AuditPresenceSnapshot.class);
                    if (snapshot.userID != null) result.put(snapshot.userID, snapshot);
                }
            }
            return result;
        }, callback);
    }

    public Disposable getAuditNotificationPreference(AuditSession session, String conversationID,
                                                     String userA, String userB,
                                                     Callback<AuditNotificationPreference> callback) {
        if (!session.isCurrent()) return refuse(callback);
        JSONObject body = new JSONObject().fluentPut("conversationID", text(conversationID))
                .fluentPut("userA", text(userA)).fluentPut("userB", text(userB));
        return read("notification_preference/get", session.token, body,
                data -> data.toJavaObject(AuditNotificationPreference.class), callback);
    }

    // ---------------------------------------------------------------- writes

    public Disposable setAuditNotificationPreference(AuditSession session, String conversationID,
                                                     String userA, String userB, boolean offlineMuted,
                                                     Callback<AuditNotificationPreference> callback) {
        if (!session.isCurrent()) return refuse(callback);
        JSONObject body = new JSONObject().fluentPut("conversationID", text(conversationID))
                .fluentPut("userA", text(userA)).fluentPut("userB", text(userB))
                .fluentPut("offlineMuted", offlineMuted);
        return write("notification_preference/set", session.token, body,
                data -> data.toJavaObject(AuditNotificationPreference.class), callback);
    }

    public Disposable setAuditConversationMark(String conversationID, String userA, String userB,
                                               boolean marked, Callback<AuditConversationMarkResult> callback) {
        JSONObject body = new JSONObject().fluentPut("conversationID", text(conversationID))
                .fluentPut("userA", text(userA)).fluentPut("userB", text(userB)).fluentPut("marked", marked);
        return write("conversation_marks/set", token(), body,
                data -> data.toJavaObject(AuditConversationMarkResult.class), callback);
    }

    /** Pins or unpins a conversation under one user the reviewer marked. */
    public Disposable setAuditPin(String userID, String conversationID, boolean pinned,
                                  Callback<Boolean> callback) {
        JSONObject body = new JSONObject().fluentPut("userID", text(userID))
                .fluentPut("conversationID", text(conversationID)).fluentPut("pinned", pinned);
        return write("pins/set", token(), body, data -> data.getBooleanValue("pinned"), callback);
    }

    /**
     * Marks the given messages to recipientUserID read on the recipient's behalf; source is why they
     * qualify ("intercepted" or "history"). Answers the server's read time.
     */
    public Disposable markAuditMessagesRead(String conversationID, String recipientUserID, List<String> messageIDs,
                                            String source, Callback<Long> callback) {
        JSONObject body = new JSONObject().fluentPut("conversationID", text(conversationID))
                .fluentPut("recipientUserID", text(recipientUserID)).fluentPut("messageIDs", messageIDs)
                .fluentPut("source", text(source));
        return write("messages/delegated_read", token(), body, data -> data.getLongValue("delegatedReadAt"), callback);
    }

    // ---------------------------------------------------------------- transport

    public interface Transport {
        @POST
        Observable<ResponseBody> request(@Url String url, @Header("token") String token,
                                         @Body RequestBody body);
    }

    private <T> Disposable read(String path, String token, JSONObject body,
                                Function<JSONObject, T> parser, Callback<T> callback) {
        return send(N.API(Transport.class), path, token, body, parser, callback);
    }

    /** Writes are never replayed on a failed connection. */
    private <T> Disposable write(String path, String token, JSONObject body,
                                 Function<JSONObject, T> parser, Callback<T> callback) {
        return send(N.APIWithoutReplay(Transport.class), path, token, body, parser, callback);
    }

    private <T> Disposable send(Transport transport, String path, String token, JSONObject body,
                                Function<JSONObject, T> parser, Callback<T> callback) {
        if (token.isEmpty()) return refuse(callback);
        Parameter parameter = new Parameter();
        for (String key : body.keySet()) parameter.add(key, body.get(key));
        AuditReadTrace trace = new AuditReadTrace(path);
        return AuditReadPipeline.decode(transport.request(BASE + path, token, parameter.buildJsonBody()),
                parser, trace, Schedulers.io(), MAIN).subscribe(result -> {
                    if (result.code != 0) callback.onError(result.code, result.error);
                    else callback.onSuccess(result.value);
                }, error -> callback.onError(-1, "网络连接失败，请稍后重试"));
    }

    private static <T> Disposable refuse(Callback<T> callback) {
        Common.UIHandler.post(() -> callback.onError(401, "登录已失效，请重新登录"));
        return Disposables.empty();
    }

    private static JSONObject cursor(AuditCursor cursor) {
        JSONObject body = new JSONObject();
        if (cursor != null) {
            body.put("cursorTime", cursor.cursorTime);
            body.put("cursorMessageID", text(cursor.cursorMessageID));
            body.put("cursorConversationID", text(cursor.cursorConversationID));
            body.put("cursorConnectedAt", cursor.cursorConnectedAt);
            body.put("cursorMarkID", text(cursor.cursorMarkID));
            body.put("cursorCreatedAt", cursor.cursorCreatedAt);
        }
        return body;
    }

    private static String token() {
        LoginCertificate certificate = BaseApp.inst().loginCertificate;
        return certificate == null ? "" : text(certificate.chatToken);
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static <T> void publish(State<T> state, T value) {
        if (Looper.myLooper() == Looper.getMainLooper()) state.setValue(value);
        else state.postValue(value);
    }

    // ---------------------------------------------------------------- models

    /** What the server lets this reviewer do: flags, a contract version and capability scopes. */
    public static final class Capabilities {
        public int contractVersion;
        public List<String> scopes = new ArrayList<>();
        public boolean messageAuditConversationSearch;
        public boolean messageAudit;
        public boolean auditSuperAdmin;

        static Capabilities parse(JSONObject data) {
            Capabilities value = data.toJavaObject(Capabilities.class);
            if (value.scopes == null) value.scopes = new ArrayList<>();
            return value;
        }

        static Capabilities none() {
            return new Capabilities();
        }

        public boolean hasScope(String scope) {
            return scope != null && scopes.contains(scope);
        }

        public boolean canAuditMessages() { return messageAudit; }

        public boolean isAuditSuperAdmin() { return messageAudit && auditSuperAdmin; }

        public boolean canListOngoingCalls() { return messageAudit && hasScope("message_audit.ongoing_calls.list"); }

        public boolean canReviewAccountAppeals() { return hasScope("account_appeals.review"); }

        public boolean canReviewUserFeedback() { return hasScope("user_feedback.review"); }

        public boolean canReadAuditRealPresence() { return messageAudit && hasScope("message_audit.presence.read"); }

        public boolean canManageAuditNotifications() { return messageAudit && hasScope("message_audit.notifications"); }

        public boolean canReadSharedAuditMarks() { return messageAudit && hasScope("message_audit.shared_marks.read"); }

        public boolean supportsFixedAuditOwner() { return contractVersion >= 16; }

        public boolean canMonitorAuditCalls() { return messageAudit && hasScope("message_audit.call.monitor"); }

        public boolean canClearAuditOwnerHistory() { return messageAudit && hasScope("message_audit.owner_history.clear"); }

        public boolean canProxySendAuditCard() { return messageAudit && hasScope("message_audit.proxy_send.card"); }

        public boolean canProxySendAuditVoice() { return messageAudit && hasScope("message_audit.proxy_send.voice"); }

        public boolean canProxySendAuditVideo() { return messageAudit && hasScope("message_audit.proxy_send.video"); }

        public boolean canManageAuditContactPolicy() { return messageAudit && hasScope("message_audit.contact_policy"); }
    }

    /** A page position; only the fields of the list being paged are set. */
    public static final class AuditCursor {
        public long cursorTime;
        public String cursorMessageID;
        public String cursorConversationID;
        public long cursorConnectedAt;
        public String cursorMarkID;
        public long cursorCreatedAt;
    }

    /** One audited one-to-one conversation between userA and userB. */
    public static final class AuditConversation {
        public String conversationID;
        public String userA;
        public String userB;
        public long lastMessageAt;
        public long messageCount;
        public AuditMessage latestMessage;
        /** The latest message of each participant, keyed by user ID. */
        public Map<String, AuditMessage> latestByUser = new HashMap<>();
        public boolean marked;
        public List<AuditMarker> markers = new ArrayList<>();
        public boolean markedByOthers;
        public List<String> pinnedForUserIDs = new ArrayList<>();
        public boolean interceptEnabled;
        public AuditInterceptRule interceptRule;
        public MessageAuditRepository.ActiveCall activeCall;
        /** How the two users know each other: "friends", "stranger", "deleted_friend", "blocked". */
        public String contactActivity;

        /** The latest message that userID sent here, or null. */
        public AuditMessage previewFor(String userID) {
            if (userID == null) return null;
            if (latestByUser != null && latestByUser.get(userID) != null) return latestByUser.get(userID);
            return latestMessage != null && userID.equals(latestMessage.senderUserID) ? latestMessage : null;
        }
    }

    public static final class AuditConversationPage {
        public List<AuditConversation> conversations = new ArrayList<>();
        public Map<String, AuditProfile> profiles = new HashMap<>();
        public boolean hasMore;
        public AuditCursor nextCursor;
        public long serverTime;

        static AuditConversationPage parse(JSONObject data) {
            AuditConversationPage page = data.toJavaObject(AuditConversationPage.class);
            if (page.conversations == null) page.conversations = new ArrayList<>();
            if (page.profiles == null) page.profiles = new HashMap<>();
            return page;
        }
    }

    public static final class AuditMessage {
        public String messageID;
        public String conversationID;
        public String userA;
        public String userB;
        public String senderUserID;
        public String receiverUserID;
        /** "A" when userA sent it, "B" when userB did. */
        public String side;
        public int contentType;
        public AuditContent content;
        public long sentAt;
        public boolean read;
        public boolean intercepted;
        public boolean blocked;
        public boolean deliveryBlocked;
        public boolean proxied;
        public long delegatedReadAt;
        public String proxyActorUserID;
        public String proxySendAsUserID;
        public Boolean revoked;
        public Boolean edited;
        public Boolean originalContentAvailable;
        public AuditContent originalContent;
        public int editCount;
        /** How the recipient sees it after a reviewer's action: "revoked", "deleted", or null. */
        public String recipientView;
    }

    public static final class AuditMessagePage {
        public String conversationID;
        public List<AuditMessage> messages = new ArrayList<>();
        public boolean hasMore;
        public AuditCursor nextCursor;
        /** The server's time when it read the page. */
        public long serverTime;
    }

    /** A message body as the audit API describes it. */
    public static final class AuditContent {
        public String kind;
        public String text;
        public String fileName;
        public String address;
        public String url;
        public String thumbnailURL;
        public long durationSeconds;
        public AuditLiveLocation liveLocation;
        public JSONObject call;
    }

    public static final class AuditMedia {
        public String type;
        public String url;
        public String thumbnailURL;
    }

    public static final class AuditLiveLocation {
        public String state;
        public List<AuditLocationParticipant> participants = new ArrayList<>();
    }

    public static final class AuditLocationParticipant {
        public String userID;
        public String state;
        public String address;
        public double latitude;
        public double longitude;
    }

    public static final class AuditProfile {
        public String userID;
        public String nickname;
        public String faceURL;
        public boolean marked;
        public List<AuditMarker> markers = new ArrayList<>();
        public boolean official;
    }

    /** A reviewer's mark on a user, with the conversations pinned under it. */
    public static final class AuditMark {
        public String userID;
        public boolean marked;
        public boolean sharedMarked;
        public boolean markedByMe;
        public List<AuditMarker> markers = new ArrayList<>();
        public List<String> pinnedConversationIDs = new ArrayList<>();
    }

    public static final class AuditMarkPage {
        public Map<String, AuditProfile> profiles = new HashMap<>();
        public List<AuditMark> marks = new ArrayList<>();
        public boolean hasMore;
        public AuditCursor nextCursor;
        /** The server's time when it read the page. */
        public long serverTime;
    }

    /** The reviewer who set a mark. */
    public static final class AuditMarker {
        public String actorUserID;
        public String actorNickname;
    }

    public static final class AuditConversationMarkResult {
        public boolean marked;
        public boolean markerSnapshotProvided;
        public boolean markedByOthers;
        public List<AuditMarker> markers = new ArrayList<>();
    }

    public static final class AuditInterceptRule {
        public String ownerUserID;
        public String enabledBy;
    }
}
