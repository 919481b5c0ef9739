package io.openim.android.demo.ui.audit;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.bumptech.glide.Glide;
import com.vanniktech.emoji.EmojiTextView;

import io.openim.android.demo.R;
import io.openim.android.demo.databinding.ItemMessageAuditMessageBinding;
import io.openim.android.ouiconversation.widget.AttachmentCardView;
import io.openim.android.ouiconversation.widget.CardMessageView;
import io.openim.android.ouiconversation.widget.MessageTextBubbleLayout;
import io.openim.android.ouiconversation.widget.VoiceMessageBubbleView;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.repository.AuditExtendedPolicy;
import io.openim.android.ouicore.repository.AuditExtendedRepository;
import io.openim.android.ouicore.repository.AuditMessageEdit;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.repository.DelegatedTypingApi;
import io.openim.android.ouicore.repository.DelegatedTypingState;
import io.openim.android.ouicore.repository.MessageAuditRepository;
import io.openim.android.ouicore.widget.AvatarImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * One audited conversation: the two users' history, newest at the bottom, and what the reviewer does
 * in it: send a text or video as one of the users, edit a message, intercept the pair, revoke or
 * delete a message for its recipient, and set the selected user's stranger-contact policy. The page
 * stays hidden until the server confirms the reviewer may read it, and closes when it no longer may.
 */
public class MessageAuditConversationActivity extends AppCompatActivity {
    private static final String EXTRA_CONVERSATION = "audit_conversation";
    private static final String EXTRA_LEFT = "audit_left_profile";
    private static final String EXTRA_RIGHT = "audit_right_profile";
    private static final int PAGE_SIZE = 50;
    private static final long REFRESH_INTERVAL_MS = 15_000L;

    private final CustomerServiceRepository repository = CustomerServiceRepository.getInstance();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Server messages by ID, oldest first once sorted. */
    private final Map<String, CustomerServiceRepository.AuditMessage> loaded = new LinkedHashMap<>();
    private final List<CustomerServiceRepository.AuditMessage> rows = new ArrayList<>();
    private final Map<String, CustomerServiceRepository.AuditProfile> profiles = new HashMap<>();
    private final AuditProxyTimeline timeline = new AuditProxyTimeline();
    private final AuditRefreshQueue refreshQueue = new AuditRefreshQueue();
    private final AuditConversationViewport viewport = new AuditConversationViewport();
    private final MessageAdapter adapter = new MessageAdapter();
    private final Runnable periodicRefresh = this::periodicRefresh;
    private final AuditReadBatches readBatches = new AuditReadBatches();
    private final Runnable readDispatch = this::dispatchReads;

    private CustomerServiceRepository.AuditConversation conversation;
    private CustomerServiceRepository.AuditCursor olderCursor;
    private boolean hasOlder;
    private boolean loadingOlder;
    private boolean loadingFirst = true;
    private boolean resumed;
    /** Voice messages play one at a time, only while the page is resumed. */
    private final AuditCardVoicePlayback voices = new AuditCardVoicePlayback(() -> resumed);
    private boolean userScrolling;
    /** The user the reviewer sends as; its peer receives. */
    private String sendAs;
    private long selectionVersion = 1;
    private final String handlingSession = UUID.randomUUID().toString().replace("-", "");
    private boolean composerBusy;
    private boolean attachmentsExpanded;
    private AuditProxyVideoDraft pendingVideo;
    private String pendingVideoClientID = "";
    /** The server's time at the latest history load: messages sent before it may be read for a user. */
    private long historyServerMillis;
    private boolean readRunning;
    private boolean listShown;

    private RecyclerView list;
    private LinearLayoutManager layoutManager;
    private EditText input;
    private View page;
    private AuditExtendedRepository extended;
    private AuditContactPolicyController contactPolicy;
    private AlertDialog contactPrompt;
    private AuditMessageEditController editController;
    private DelegatedTypingState.Publisher typing;
    private ActivityResultLauncher<String> pickVideo;
    private ActivityResultLauncher<String> pickEditImage;

    public static Intent createIntent(Context context, CustomerServiceRepository.AuditConversation conversation,
                                      CustomerServiceRepository.AuditProfile leftProfile,
                                      CustomerServiceRepository.AuditProfile rightProfile) {
        Intent intent = new Intent(context, MessageAuditConversationActivity.class)
                .putExtra(EXTRA_CONVERSATION, JSON.toJSONString(conversation));
        if (leftProfile != null) intent.putExtra(EXTRA_LEFT, JSON.toJSONString(leftProfile));
        if (rightProfile != null) intent.putExtra(EXTRA_RIGHT, JSON.toJSONString(rightProfile));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        conversation = JSON.parseObject(getIntent().getStringExtra(EXTRA_CONVERSATION),
                CustomerServiceRepository.AuditConversation.class);
        if (conversation == null || TextUtils.isEmpty(conversation.conversationID)
                || TextUtils.isEmpty(conversation.userA) || TextUtils.isEmpty(conversation.userB)) {
            finish();
            return;
        }
        rememberProfile(getIntent().getStringExtra(EXTRA_LEFT));
        rememberProfile(getIntent().getStringExtra(EXTRA_RIGHT));
        sendAs = conversation.userA;
        setContentView(R.layout.activity_message_audit_conversation);
        page = findViewById(R.id.auditConversationContent);
        findViewById(R.id.back).setOnClickListener(v -> leave());

        list = findViewById(R.id.messages);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
        // Messages are read on a user's behalf only while the reviewer sees them.
        list.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (list.isShown() == listShown) return;
            listShown = list.isShown();
            dispatchReads();
        });
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView view, int state) {
                userScrolling = state == RecyclerView.SCROLL_STATE_DRAGGING;
                if (userScrolling) viewport.userStartedScrolling();
            }

            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                if (!view.canScrollVertically(-1) && hasOlder) loadOlder();
            }
        });
        AuditFloatingComposerLayout surface = findViewById(R.id.auditMessageSurface);
        surface.setFollowLatestPolicy(() -> viewport.shouldFollowLatest(userScrolling)
                && !list.canScrollVertically(1));

        input = findViewById(R.id.proxyInput);
        String owner = reviewer();
        // The draft saved for this same pair comes back, read before this page saves its own.
        AuditWorkspaceStore.load(this, owner, saved -> {
            if (!isFinishing() && input.length() == 0 && saved.pair(owner, conversation.conversationID,
                    conversation.userA, conversation.userB)) input.setText(saved.draft);
        });
        findViewById(R.id.proxySend).setOnClickListener(v -> sendText());
        findViewById(R.id.proxySendAs).setOnClickListener(v -> switchSendAs());
        findViewById(R.id.proxyAttachmentToggle).setOnClickListener(v -> {
            attachmentsExpanded = !attachmentsExpanded;
            AuditExtensionUi.composerAttachments(page, attachmentsExpanded);
        });
        AuditExtensionUi.composerAttachments(page, false);
        pickVideo = registerForActivityResult(new ActivityResultContracts.GetContent(), this::videoPicked);
        findViewById(R.id.proxyVideo).setOnClickListener(v -> {
            if (composerState().actionsEnabled && canSendVideo()) pickVideo.launch("video/*");
        });
        findViewById(R.id.proxyCard).setOnClickListener(v -> {
            if (composerState().actionsEnabled && canSendCard()) openCardDialog();
        });
        findViewById(R.id.auditIntercept).setOnClickListener(v -> confirmInterception());

        extended = new AuditExtendedRepository(this);
        contactPolicy = new AuditContactPolicyController(new ContactGateway(), new ContactView());
        findViewById(R.id.auditContactSwitch).setOnClickListener(v -> {
            contactPolicy.click();
            renderContact();
        });
        findViewById(R.id.auditContactStatus).setOnClickListener(v -> contactPolicy.resume());

        pickEditImage = registerForActivityResult(new ActivityResultContracts.GetContent(),
                uri -> editController.imagePicked(uri));
        editController = new AuditMessageEditController(this, this::canEdit, this::messageEdited,
                () -> pickEditImage.launch("image/*"));

        typing = new DelegatedTypingState.Publisher(this::typingScope, DelegatedTypingApi::send,
                System::currentTimeMillis, DelegatedTypingApi.scheduler(handler), () -> { });
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                typing.edit(s.toString().trim().length() > 0);
            }
        });

        new AuditConversationNavigation(this);
        AuditPageVisibilityGuard.conversationWithLoadingSurface(this, conversation.conversationID);
        repository.capabilities.observe(this, capabilities -> renderComposer());
        renderHeader();
        renderComposer();
        loadConversation();
        loadLatest();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Access is confirmed again each time the page comes back; a withdrawal closes it (guard).
        repository.refreshCapabilities();
        contactPolicy.resume();
        renderContact();
        refreshQueue.request();
        startRefresh();
        handler.postDelayed(periodicRefresh, REFRESH_INTERVAL_MS);
        saveWorkspace(true);
        dispatchReads();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        handler.removeCallbacks(periodicRefresh);
        handler.removeCallbacks(readDispatch);
        contactPolicy.pause();
        typing.stop();
        timeline.pause();
        voices.clear();
        if (!isFinishing()) saveWorkspace(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (typing != null) typing.dispose();
        if (extended != null) extended.close();
    }

    @Override
    public void onBackPressed() {
        leave();
    }

    /** Leaving on purpose closes the conversation in the reviewer's workspace too. */
    private void leave() {
        saveWorkspace(false);
        finish();
    }

    // ---------------------------------------------------------------- identity and permissions

    private static String reviewer() {
        LoginCertificate certificate = BaseApp.inst().loginCertificate;
        return certificate == null || certificate.userID == null ? "" : certificate.userID;
    }

    private boolean hasScope(String scope) {
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        return capabilities != null && capabilities.canAuditMessages() && capabilities.hasScope(scope);
    }

    private boolean canSend() {
        return hasScope("message_audit.proxy_send");
    }

    private boolean canSendVideo() {
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        return canSend() && capabilities.canProxySendAuditVideo();
    }

    private boolean canSendCard() {
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        return canSend() && capabilities.canProxySendAuditCard();
    }

    private boolean canEdit() {
        return hasScope("message_audit.edit") && repository.captureAuditSession().isCurrent();
    }

    private boolean canIntercept() {
        return hasScope("message_audit.intercept") && !isFinishing();
    }

    private boolean canActForRecipient() {
        return hasScope("message_audit.recipient_action");
    }

    private String peerOf(String userID) {
        return conversation.userA.equals(userID) ? conversation.userB : conversation.userA;
    }

    private String name(String userID) {
        CustomerServiceRepository.AuditProfile profile = profiles.get(userID);
        return profile == null || TextUtils.isEmpty(profile.nickname) ? userID : profile.nickname;
    }

    private void rememberProfile(String json) {
        if (json == null) return;
        CustomerServiceRepository.AuditProfile profile = JSON.parseObject(json, CustomerServiceRepository.AuditProfile.class);
        if (profile != null && profile.userID != null) profiles.put(profile.userID, profile);
    }

    // ---------------------------------------------------------------- loading

    /** The conversation's current row (interception, live call) and both users' profiles. */
    private void loadConversation() {
        repository.listAuditConversations(conversation.userA, null, PAGE_SIZE,
                new CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage>() {
                    @Override
                    public void onSuccess(CustomerServiceRepository.AuditConversationPage page) {
                        if (isFinishing()) return;
                        profiles.putAll(page.profiles);
                        for (CustomerServiceRepository.AuditConversation item : page.conversations) {
                            if (conversation.conversationID.equals(item.conversationID)) conversation = item;
                        }
                        renderHeader();
                        renderComposer();
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(int code, String message) {
                    }
                });
    }

    private void periodicRefresh() {
        refreshQueue.request();
        startRefresh();
        handler.postDelayed(periodicRefresh, REFRESH_INTERVAL_MS);
    }

    private void startRefresh() {
        if (refreshQueue.startIfReady(resumed && !isFinishing())) loadLatest();
    }

    /** Reads the newest page and merges it over what is loaded. */
    private void loadLatest() {
        repository.listAuditMessages(conversation.conversationID, null, PAGE_SIZE,
                new CustomerServiceRepository.Callback<CustomerServiceRepository.AuditMessagePage>() {
                    @Override
                    public void onSuccess(CustomerServiceRepository.AuditMessagePage page) {
                        if (isFinishing()) return;
                        boolean first = loadingFirst;
                        loadingFirst = false;
                        if (first) {
                            hasOlder = page.hasMore;
                            olderCursor = page.nextCursor;
                        }
                        historyServerMillis = Math.max(historyServerMillis, page.serverTime);
                        merge(page.messages);
                        refreshQueue.finished(false);
                        renderComposer();
                        startRefresh();
                    }

                    @Override
                    public void onError(int code, String message) {
                        refreshQueue.finished(false);
                        if (loadingFirst) setStatus(message);
                    }
                });
    }

    private void loadOlder() {
        if (loadingOlder || olderCursor == null) return;
        loadingOlder = true;
        repository.listAuditMessages(conversation.conversationID, olderCursor, PAGE_SIZE,
                new CustomerServiceRepository.Callback<CustomerServiceRepository.AuditMessagePage>() {
                    @Override
                    public void onSuccess(CustomerServiceRepository.AuditMessagePage page) {
                        loadingOlder = false;
                        if (isFinishing()) return;
                        hasOlder = page.hasMore;
                        olderCursor = page.nextCursor;
                        historyServerMillis = Math.max(historyServerMillis, page.serverTime);
                        merge(page.messages);
                    }

                    @Override
                    public void onError(int code, String message) {
                        loadingOlder = false;
                    }
                });
    }

    private void merge(List<CustomerServiceRepository.AuditMessage> messages) {
        if (messages != null) {
            for (CustomerServiceRepository.AuditMessage message : messages) {
                if (message != null && message.messageID != null) loaded.put(message.messageID, message);
            }
        }
        timeline.reconcile(messages);
        render();
        dispatchReads();
    }

    /** Server messages oldest first, then the sends the server has not listed yet. */
    private void render() {
        List<String> ids = new ArrayList<>();
        for (CustomerServiceRepository.AuditMessage row : rows) ids.add(row.messageID);
        int first = layoutManager.findFirstVisibleItemPosition();
        View top = first < 0 ? null : layoutManager.findViewByPosition(first);
        AuditListPosition anchor = viewport.anchorForRefresh(ids, first, top == null ? 0 : top.getTop(),
                list.canScrollVertically(1));
        List<CustomerServiceRepository.AuditMessage> sorted = new ArrayList<>(loaded.values());
        Collections.sort(sorted, (a, b) -> a.sentAt != b.sentAt ? Long.compare(a.sentAt, b.sentAt)
                : String.valueOf(a.messageID).compareTo(String.valueOf(b.messageID)));
        rows.clear();
        rows.addAll(sorted);
        rows.addAll(timeline.remaining());
        adapter.notifyDataSetChanged();
        if (anchor != null) {
            List<String> next = new ArrayList<>();
            for (CustomerServiceRepository.AuditMessage row : rows) next.add(row.messageID);
            int index = anchor.resolve(next);
            if (index >= 0) layoutManager.scrollToPositionWithOffset(index, anchor.offset);
        } else if (viewport.shouldFollowLatest(userScrolling) && !rows.isEmpty()) {
            list.scrollToPosition(rows.size() - 1);
        }
    }

    // ---------------------------------------------------------------- read on the user's behalf

    /**
     * Marks the peer's messages to the selected user read on that user's behalf, one batch at a
     * time (AuditReadBatches); a failed batch is tried again when it is due.
     */
    private void dispatchReads() {
        handler.removeCallbacks(readDispatch);
        long now = System.currentTimeMillis();
        boolean authorized = canSend();
        if (!AuditReadEligibility.canDispatch(repository.captureAuditSession().isCurrent(),
                !TextUtils.isEmpty(sendAs), authorized, resumed && !isFinishing(), online(), now,
                loadingFirst, readRunning, list.isShown())) return;
        Map<String, String> candidates = new LinkedHashMap<>();
        for (CustomerServiceRepository.AuditMessage message : rows) {
            String source = AuditReadEligibility.source(message, conversation.userA, conversation.userB, sendAs,
                    true, authorized, historyServerMillis);
            if (source != null) candidates.put(message.messageID, source);
        }
        AuditReadBatches.Batch batch = readBatches.next(conversation.conversationID + "/" + sendAs, candidates, now);
        if (batch == null) {
            long delay = readBatches.retryDelay(now);
            if (delay >= 0) handler.postDelayed(readDispatch, delay);
            return;
        }
        readRunning = true;
        repository.markAuditMessagesRead(conversation.conversationID, sendAs, batch.ids, batch.source,
                new CustomerServiceRepository.Callback<Long>() {
                    @Override
                    public void onSuccess(Long readAt) {
                        readRunning = false;
                        readBatches.succeeded(batch);
                        for (String id : batch.ids) {
                            CustomerServiceRepository.AuditMessage message = loaded.get(id);
                            if (message != null) message.delegatedReadAt = readAt;
                        }
                        if (isFinishing()) return;
                        render();
                        dispatchReads();
                    }

                    @Override
                    public void onError(int code, String message) {
                        readRunning = false;
                        readBatches.failed(batch, System.currentTimeMillis(), AuditReadRecovery.retryable(code));
                        if (!isFinishing()) dispatchReads();
                    }
                });
    }

    private boolean online() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        return manager != null && manager.getActiveNetwork() != null;
    }

    // ---------------------------------------------------------------- header, composer

    private void renderHeader() {
        ((TextView) findViewById(R.id.auditTitle)).setText(name(conversation.userA) + " ⇄ " + name(conversation.userB));
        String subtitle = conversation.conversationID;
        if (conversation.interceptEnabled) subtitle += " · 拦截中";
        ((TextView) findViewById(R.id.auditSubtitle)).setText(subtitle);
        TextView intercept = findViewById(R.id.auditIntercept);
        intercept.setVisibility(hasScope("message_audit.intercept") ? View.VISIBLE : View.GONE);
        intercept.setText(conversation.interceptEnabled ? "关闭拦截" : "开启拦截");
        TextView overlay = findViewById(R.id.auditCallOverlay);
        MessageAuditRepository.ActiveCall call = conversation.activeCall;
        if (call != null) {
            long seconds = call.connectedAt > 0 ? (System.currentTimeMillis() - call.connectedAt) / 1000 : 0;
            overlay.setText(AuditCallText.detail(call.mediaType, "进行中", "", seconds, "", false, "")
                    + "\n" + new AuditDelegatedCallPreview().render().title);
        }
        overlay.setVisibility(call != null ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.auditContactLabel)).setText("陌生人联系 " + name(sendAs) + "：限制");
    }

    private AuditComposerState composerState() {
        return AuditComposerState.resolve(canSend() && repository.captureAuditSession().isCurrent(),
                !TextUtils.isEmpty(sendAs), composerBusy, loadingFirst, false, pendingVideo != null);
    }

    private void renderComposer() {
        AuditComposerState state = composerState();
        AuditExtensionUi.draft(input, state.draftEnabled);
        findViewById(R.id.proxySend).setEnabled(state.actionsEnabled);
        findViewById(R.id.proxyVideo).setEnabled(state.actionsEnabled && canSendVideo());
        findViewById(R.id.proxyCard).setEnabled(state.actionsEnabled && canSendCard());
        findViewById(R.id.proxyComposer).setVisibility(canSend() ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.proxySendAs)).setText("以 " + name(sendAs));
    }

    private void setStatus(String status) {
        TextView view = findViewById(R.id.proxyStatus);
        view.setText(status == null ? "" : status);
        view.setVisibility(TextUtils.isEmpty(status) ? View.GONE : View.VISIBLE);
    }

    /** Switches the user the reviewer answers as; a new selection starts a new typing scope. */
    private void switchSendAs() {
        if (composerBusy || pendingVideo != null) return;
        typing.stop();
        sendAs = peerOf(sendAs);
        selectionVersion++;
        renderComposer();
        renderHeader();
        contactPolicy.pause();
        contactPolicy.resume();
        renderContact();
        dispatchReads();
    }

    private DelegatedTypingState.Scope typingScope() {
        return new DelegatedTypingState.Scope(DelegatedTypingApi.actor(), DelegatedTypingApi.token(),
                conversation.userA, conversation.userB, handlingSession, sendAs, selectionVersion);
    }

    // ---------------------------------------------------------------- sending as a user

    private CustomerServiceRepository.AuditMessage placeholder(int contentType, String kind, String text) {
        CustomerServiceRepository.AuditMessage message = new CustomerServiceRepository.AuditMessage();
        message.conversationID = conversation.conversationID;
        message.userA = conversation.userA;
        message.userB = conversation.userB;
        message.senderUserID = sendAs;
        message.receiverUserID = peerOf(sendAs);
        message.side = conversation.userA.equals(sendAs) ? "A" : "B";
        message.contentType = contentType;
        message.content = new CustomerServiceRepository.AuditContent();
        message.content.kind = kind;
        message.content.text = text;
        message.sentAt = System.currentTimeMillis();
        message.proxied = true;
        message.proxyActorUserID = reviewer();
        message.proxySendAsUserID = sendAs;
        return message;
    }

    /** An empty or blank draft is never sent. */
    private void sendText() {
        String text = input.getText().toString();
        if (text.trim().isEmpty() || !composerState().actionsEnabled) return;
        String clientMsgID = UUID.randomUUID().toString();
        timeline.begin(clientMsgID, placeholder(101, "text", text));
        input.setText("");
        typing.stop();
        viewport.userStartedScrolling();
        render();
        MessageAuditRepository.proxySendText(conversation.conversationID, sendAs, clientMsgID, text,
                sendCallback(clientMsgID));
    }

    private MessageAuditRepository.Callback<MessageAuditRepository.ProxySendResult> sendCallback(String clientMsgID) {
        return new MessageAuditRepository.Callback<MessageAuditRepository.ProxySendResult>() {
            @Override
            public void onSuccess(MessageAuditRepository.ProxySendResult data) {
                if (isFinishing()) return;
                timeline.confirm(clientMsgID, data);
                setStatus(data != null && data.intercepted ? "已发送，拦截中：对方暂不会收到" : "");
                render();
                refreshQueue.request();
                startRefresh();
            }

            @Override
            public void onError(int code, String message) {
                if (isFinishing()) return;
                timeline.unconfirmed(clientMsgID);
                setStatus(message);
                render();
            }
        };
    }

    private void videoPicked(Uri uri) {
        if (uri == null || pendingVideo != null || !canSendVideo()) return;
        String mime = getContentResolver().getType(uri);
        File file = new File(getCacheDir(), "audit-proxy-video-" + System.nanoTime());
        AuditProxyVideoDraft draft;
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            if (in == null) throw new IllegalArgumentException("无法读取视频");
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
            out.close();
            draft = AuditProxyVideoDraft.prepare(file.getPath(), mime);
        } catch (Exception e) {
            setStatus(e instanceof IllegalArgumentException ? e.getMessage() : "无法读取视频");
            return;
        }
        sendVideo(draft);
    }

    /** Uploads the video and its cover, then sends it; a change of page, user or login drops the send. */
    private void sendVideo(AuditProxyVideoDraft draft) {
        String conversationID = conversation.conversationID;
        String sender = sendAs;
        String clientMsgID = UUID.randomUUID().toString();
        long visibility = repository.auditVisibility.generation();
        long account = AppEndpoints.accountGeneration();
        long selection = selectionVersion;
        String actor = reviewer();
        pendingVideo = draft;
        pendingVideoClientID = clientMsgID;
        timeline.begin(clientMsgID, placeholder(104, "video", "视频"));
        render();
        renderComposer();
        draft.upload(() -> isProxySendCurrent(conversationID, sender, clientMsgID, visibility, account,
                selection, actor, draft), new AuditProxyVideoDraft.Callback() {
            @Override
            public void progress(boolean snapshot, long percent) {
                setStatus((snapshot ? "正在上传封面 " : "正在上传视频 ") + percent + "%");
            }

            @Override
            public void ready(MessageAuditRepository.ProxySendVideo video) {
                MessageAuditRepository.proxySendVideo(conversationID, sender, clientMsgID, video,
                        new MessageAuditRepository.Callback<MessageAuditRepository.ProxySendResult>() {
                            @Override
                            public void onSuccess(MessageAuditRepository.ProxySendResult data) {
                                videoDone(draft);
                                sendCallback(clientMsgID).onSuccess(data);
                            }

                            @Override
                            public void onError(int code, String message) {
                                videoDone(draft);
                                sendCallback(clientMsgID).onError(code, message);
                            }
                        });
            }

            @Override
            public void error(String message) {
                videoDone(draft);
                timeline.unconfirmed(clientMsgID);
                setStatus(message);
                render();
            }
        });
    }

    private void videoDone(AuditProxyVideoDraft draft) {
        if (pendingVideo != draft) return;
        pendingVideo = null;
        pendingVideoClientID = "";
        renderComposer();
    }

    /** A video send still belongs to this page, this user, this selection and this login. */
    private boolean isProxySendCurrent(String conversationID, String sender, String clientMsgID, long visibility,
                                       long account, long selection, String actor, AuditProxyVideoDraft draft) {
        return !isFinishing() && conversation.conversationID.equals(conversationID) && sender.equals(sendAs)
                && clientMsgID.equals(pendingVideoClientID) && pendingVideo == draft
                && repository.auditVisibility.generation() == visibility
                && AppEndpoints.accountGeneration() == account && selection == selectionVersion
                && actor.equals(reviewer()) && repository.captureAuditSession().isCurrent();
    }

    /**
     * Looks up a user and sends their card as the selected user to its peer. Each shown preview
     * has its own client message ID, so repeated confirms of it send once.
     */
    private void openCardDialog() {
        String conversationID = conversation.conversationID;
        String sender = sendAs;
        new AuditCardDialog(this, sender, peerOf(sender), (userID, dialog) -> extended.findCardUser(userID,
                new AuditExtendedRepository.Callback<JSONObject>() {
                    @Override
                    public void success(JSONObject profile) {
                        JSONObject body = new JSONObject();
                        body.put("conversationID", conversationID);
                        body.put("sendAsUserID", sender);
                        body.put("clientMsgID", UUID.randomUUID().toString());
                        body.put("contentType", 108);
                        body.put("card", profile);
                        dialog.preview(profile, () -> extended.sendCard(body,
                                new AuditExtendedRepository.Callback<JSONObject>() {
                                    @Override
                                    public void success(JSONObject result) {
                                        dialog.dismiss();
                                        refreshQueue.request();
                                        startRefresh();
                                    }

                                    @Override
                                    public void failure(int code, String message) {
                                        dialog.error(message);
                                    }
                                }));
                    }

                    @Override
                    public void failure(int code, String message) {
                        dialog.error(message);
                    }
                })).show();
    }

    // ---------------------------------------------------------------- message actions

    /** Shows a shared location's last reported place in a map app. */
    private void openMap(CustomerServiceRepository.AuditLocationParticipant participant, String name) {
        String point = participant.latitude + "," + participant.longitude;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("geo:" + point + "?q=" + point + "(" + Uri.encode(name) + ")")));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "没有可查看位置的应用", Toast.LENGTH_SHORT).show();
        }
    }

    private void messageEdited(CustomerServiceRepository.AuditMessage message) {
        if (message != null && message.messageID != null) loaded.put(message.messageID, message);
        render();
        refreshQueue.request();
        startRefresh();
    }

    private void openActions(CustomerServiceRepository.AuditMessage message) {
        if (message.messageID == null || message.messageID.startsWith("local-proxy:")) return;
        if (!canActForRecipient() && !(canEdit() && AuditMessageEdit.editable(message))) return;
        JSONObject target = new JSONObject();
        target.put("conversationID", conversation.conversationID);
        target.put("messageID", message.messageID);
        target.put("senderUserID", message.senderUserID);
        target.put("receiverUserID", message.receiverUserID);
        Runnable edit = canEdit() && AuditMessageEdit.editable(message) ? () -> editController.open(message) : null;
        new AuditRecipientActionsDialog(this, target, reviewer(), this::canActForRecipient, record -> {
            CustomerServiceRepository.AuditMessage shown = loaded.get(record.getString("messageID"));
            if (shown != null) {
                shown.recipientView = record.getString("view");
                shown.revoked = "revoked".equals(shown.recipientView);
                render();
            }
            refreshQueue.request();
            startRefresh();
        }, edit, null).show();
    }

    private void confirmInterception() {
        if (!canIntercept()) return;
        boolean enable = !conversation.interceptEnabled;
        AuditInterceptionDialog.show(this, enable, enable && conversation.activeCall != null,
                () -> canIntercept() && conversation.interceptEnabled != enable,
                endCalls -> MessageAuditRepository.setInterception(conversation.conversationID, enable, endCalls,
                        new MessageAuditRepository.Callback<MessageAuditRepository.InterceptionResult>() {
                            @Override
                            public void onSuccess(MessageAuditRepository.InterceptionResult data) {
                                if (isFinishing() || data == null) return;
                                conversation.interceptEnabled = data.interceptEnabled;
                                conversation.interceptRule = data.interceptRule;
                                if (endCalls) conversation.activeCall = null;
                                renderHeader();
                                Toast.makeText(MessageAuditConversationActivity.this,
                                        data.interceptEnabled ? "已开启拦截" : "已关闭拦截", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError(int code, String message) {
                                if (!isFinishing()) Toast.makeText(MessageAuditConversationActivity.this, message,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }), () -> { });
    }

    // ---------------------------------------------------------------- contact policy

    private void renderContact() {
        boolean allowed = hasScope("message_audit.contact_policy");
        findViewById(R.id.auditContactRow).setVisibility(allowed ? View.VISIBLE : View.GONE);
        AuditExtendedPolicy.ContactPolicy state = contactPolicy.state();
        AuditExtensionUi.contact(page, state != null, state != null && state.blockStrangers,
                contactPolicy.busy(), contactPolicy.canAct());
    }

    private final class ContactGateway implements AuditContactPolicyController.Gateway {
        @Override
        public boolean allowed() {
            return hasScope("message_audit.contact_policy") && extended.current();
        }

        @Override
        public void read(AuditExtendedRepository.Callback<AuditExtendedPolicy.ContactPolicy> callback) {
            extended.getContact(sendAs, callback);
        }

        @Override
        public void write(AuditExtendedPolicy.ContactPolicy current, boolean blockStrangers,
                          AuditExtendedRepository.Callback<AuditExtendedPolicy.ContactPolicy> callback) {
            extended.setContact(current, blockStrangers, callback);
        }
    }

    private final class ContactView implements AuditContactPolicyController.View {
        @Override
        public void render() {
            renderContact();
        }

        @Override
        public void confirm(boolean blockStrangers, Runnable action) {
            dismiss();
            contactPrompt = new AlertDialog.Builder(MessageAuditConversationActivity.this)
                    .setMessage(blockStrangers ? "开启后，非好友无法再联系 " + name(sendAs) + "。确认开启？"
                            : "关闭后，非好友可以联系 " + name(sendAs) + "。确认关闭？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确认", (dialog, which) -> action.run())
                    .show();
        }

        @Override
        public void notice(String message) {
            Toast.makeText(MessageAuditConversationActivity.this, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void dismiss() {
            if (contactPrompt != null && contactPrompt.isShowing()) contactPrompt.dismiss();
            contactPrompt = null;
        }
    }

    // ---------------------------------------------------------------- workspace

    /** Keeps this conversation (and the draft) as the one to reopen, or closes it on leaving. */
    private void saveWorkspace(boolean open) {
        String owner = reviewer();
        String a = conversation.userA;
        String b = conversation.userB;
        String conversationID = conversation.conversationID;
        String draft = input == null ? "" : input.getText().toString();
        // The store reopens only a sorted pair whose ID it can rebuild.
        boolean reopenable = a.compareTo(b) < 0 && ("si_" + a + "_" + b).equals(conversationID);
        AuditWorkspaceStore.update(this, owner, snapshot -> {
            snapshot.open = open && reopenable;
            snapshot.conversationID = open && reopenable ? conversationID : "";
            snapshot.userA = open && reopenable ? a : "";
            snapshot.userB = open && reopenable ? b : "";
            snapshot.draft = open && reopenable ? draft : "";
        });
    }

    // ---------------------------------------------------------------- rows

    private static String summary(CustomerServiceRepository.AuditMessage message) {
        CustomerServiceRepository.AuditContent content = message.content;
        if (content == null) return "[消息]";
        if (content.call != null) {
            return AuditCallText.detail(content.call.getString("mediaType"), content.call.getString("label"),
                    "", content.call.getLongValue("durationSeconds"), content.call.getString("quality"),
                    content.call.getBooleanValue("failed"), content.call.getString("error"));
        }
        String kind = content.kind == null ? "" : content.kind;
        switch (kind) {
            case "text":
                return content.text == null ? "" : content.text;
            case "image":
            case "picture":
                return "[图片]";
            case "video":
                return "[视频]" + (content.durationSeconds > 0 ? " " + content.durationSeconds + "s" : "");
            case "voice":
            case "audio":
                return "[语音] " + content.durationSeconds + "s";
            case "location":
                return "[位置] " + (content.address == null ? "" : content.address);
            case "file":
                return "[文件] " + (content.fileName == null ? "" : content.fileName);
            default:
                return TextUtils.isEmpty(content.text) ? "[消息]" : content.text;
        }
    }

    private String meta(CustomerServiceRepository.AuditMessage message) {
        StringBuilder meta = new StringBuilder(new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
                .format(new Date(message.sentAt)));
        if (message.proxied) meta.append(" · 审核代发");
        String status = timeline.status(message.messageID);
        if (!status.isEmpty()) meta.append(" · ").append(status);
        if (message.intercepted) meta.append(" · 已拦截");
        if ("deleted".equals(message.recipientView)) meta.append(" · 接收方已删除");
        else if ("revoked".equals(message.recipientView)) meta.append(" · 接收方已撤回");
        return meta.toString();
    }

    private final class MessageAdapter extends RecyclerView.Adapter<MessageHolder> {
        @NonNull
        @Override
        public MessageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MessageHolder(ItemMessageAuditMessageBinding.inflate(
                    LayoutInflater.from(parent.getContext()), parent, false));
        }

        /** A message of userB is drawn on the right, one of userA on the left. */
        @Override
        public void onBindViewHolder(@NonNull MessageHolder holder, int position) {
            CustomerServiceRepository.AuditMessage message = rows.get(position);
            boolean right = conversation.userB.equals(message.senderUserID);
            holder.binding.leftRow.setVisibility(right ? View.GONE : View.VISIBLE);
            holder.binding.rightRow.setVisibility(right ? View.VISIBLE : View.GONE);
            MessageSide side = right ? holder.right : holder.left;
            AuditEmojiMessageBinder.reset(holder.binding.getRoot(), right);
            CustomerServiceRepository.AuditProfile profile = profiles.get(message.senderUserID);
            side.avatar.load(profile == null ? "" : profile.faceURL, name(message.senderUserID));
            side.sender.setText(name(message.senderUserID) + " → " + name(message.receiverUserID));
            side.bubble.setBackgroundColor(ContextCompat.getColor(MessageAuditConversationActivity.this,
                    right ? R.color.audit_bubble_right : R.color.audit_bubble_left));
            side.meta.setText(meta(message));
            String receipt = AuditExtensionUi.receipt(message.read, message.delegatedReadAt);
            side.deliveryBadge.setText(receipt);
            side.deliveryBadge.setVisibility(receipt.isEmpty() ? View.GONE : View.VISIBLE);

            CustomerServiceRepository.AuditContent content = message.content;
            String kind = content == null || content.call != null || content.kind == null ? "" : content.kind;
            CustomerServiceRepository.AuditLiveLocation location = content == null ? null : content.liveLocation;
            boolean card = "card".equals(kind);
            boolean media = location == null && ("image".equals(kind) || "picture".equals(kind) || "video".equals(kind));
            boolean voice = location == null && ("voice".equals(kind) || "audio".equals(kind));
            side.textBubble.setVisibility(location == null && !card && !media && !voice ? View.VISIBLE : View.GONE);
            side.attachment.setVisibility(location != null || card ? View.VISIBLE : View.GONE);
            side.attachment.setOnClickListener(null);
            side.mediaFrame.setVisibility(media ? View.VISIBLE : View.GONE);
            side.voice.setVisibility(voice ? View.VISIBLE : View.GONE);
            if (location != null) {
                AuditLocationDetails.bindCard(side.attachment, location, profiles);
                side.attachment.setOnClickListener(v -> AuditLocationDetails.show(
                        MessageAuditConversationActivity.this, location, profiles,
                        MessageAuditConversationActivity.this::openMap));
            } else if (card) {
                side.attachment.removeAllViews();
                CardMessageView bubble = new CardMessageView(MessageAuditConversationActivity.this);
                side.attachment.addView(bubble);
                AuditCardPresentation.bindSummary(bubble, summary(message));
            } else if (media) {
                String url = "video".equals(kind) && !TextUtils.isEmpty(content.thumbnailURL)
                        ? content.thumbnailURL : content.url;
                Glide.with(side.media).load(url).centerCrop().into(side.media);
                side.mediaLabel.setText(summary(message));
            } else if (voice) {
                String duration = content.durationSeconds > 0 ? getString(R.string.audit_card_voice,
                        content.durationSeconds) : getString(R.string.audit_card_voice_short);
                AuditCardVoicePlayback.Button button = new AuditCardVoicePlayback.Button(
                        MessageAuditConversationActivity.this, message.messageID, content.url,
                        state -> renderVoice(side.voiceLabel, duration, state));
                voices.bind(button);
                side.voice.setOnClickListener(v -> voices.tap(button));
                side.voice.setOnLongClickListener(v -> side.bubble.performLongClick());
            } else {
                String text = summary(message);
                side.content.setText(text);
                AuditEmojiMessageBinder.bind(holder.binding.getRoot(), right, kind, text, message.sentAt,
                        !message.intercepted && !message.deliveryBlocked,
                        message.read || message.delegatedReadAt > 0);
            }
            AuditMessageHistoryView.bind(side.history, message);
            side.bubble.setOnLongClickListener(v -> {
                openActions(message);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }

    /** The voice bubble's play action: its icon and spoken label follow the playback state. */
    private void renderVoice(TextView label, String duration, AuditCardVoicePlayback.State state) {
        boolean playing = state == AuditCardVoicePlayback.State.PLAYING
                || state == AuditCardVoicePlayback.State.LOADING;
        boolean failed = state == AuditCardVoicePlayback.State.FAILED;
        label.setText(duration);
        label.setCompoundDrawablesRelativeWithIntrinsicBounds(playing ? R.drawable.ic_audit_card_voice_pause
                : failed ? R.drawable.ic_audit_card_voice_retry : R.drawable.ic_audit_card_voice_play, 0, 0, 0);
        label.setContentDescription(getString(playing ? R.string.audit_card_voice_pause
                : failed ? R.string.audit_card_voice_retry : R.string.audit_card_voice_play, duration));
    }

    /** One side's views of a message row; the history of edits sits under the text. */
    private static final class MessageSide {
        final AvatarImage avatar;
        final LinearLayout bubble;
        final TextView sender;
        final MessageTextBubbleLayout textBubble;
        final EmojiTextView content;
        final FrameLayout mediaFrame;
        final ImageView media;
        final TextView mediaLabel;
        final VoiceMessageBubbleView voice;
        final TextView voiceLabel;
        final AttachmentCardView attachment;
        final LinearLayout history;
        final TextView meta;
        final TextView deliveryBadge;

        MessageSide(AvatarImage avatar, LinearLayout bubble, TextView sender, MessageTextBubbleLayout textBubble,
                    EmojiTextView content, FrameLayout mediaFrame, ImageView media, TextView mediaLabel,
                    VoiceMessageBubbleView voice, AttachmentCardView attachment, TextView meta,
                    TextView deliveryBadge) {
            this.avatar = avatar;
            this.bubble = bubble;
            this.sender = sender;
            this.textBubble = textBubble;
            this.content = content;
            this.mediaFrame = mediaFrame;
            this.media = media;
            this.mediaLabel = mediaLabel;
            this.voice = voice;
            voiceLabel = new TextView(voice.getContext());
            voice.addView(voiceLabel);
            this.attachment = attachment;
            this.meta = meta;
            this.deliveryBadge = deliveryBadge;
            history = new LinearLayout(bubble.getContext());
            bubble.addView(history, bubble.indexOfChild(textBubble) + 1);
        }
    }

    private static final class MessageHolder extends RecyclerView.ViewHolder {
        final ItemMessageAuditMessageBinding binding;
        final MessageSide left;
        final MessageSide right;

        MessageHolder(ItemMessageAuditMessageBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
            left = new MessageSide(binding.leftAvatar, binding.leftBubble, binding.leftSender,
                    binding.leftTextBubble, binding.leftContent, binding.leftMediaFrame, binding.leftMedia,
                    binding.leftMediaLabel, binding.leftVoice, binding.leftAttachment, binding.leftMeta,
                    binding.leftDeliveryBadge);
            right = new MessageSide(binding.rightAvatar, binding.rightBubble, binding.rightSender,
                    binding.rightTextBubble, binding.rightContent, binding.rightMediaFrame, binding.rightMedia,
                    binding.rightMediaLabel, binding.rightVoice, binding.rightAttachment, binding.rightMeta,
                    binding.rightDeliveryBadge);
        }
    }
}
