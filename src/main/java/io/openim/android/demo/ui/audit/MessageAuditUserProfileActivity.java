package io.openim.android.demo.ui.audit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson2.JSON;

import io.openim.android.demo.R;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.widget.AvatarImage;

/**
 * A user as the audit sees them, opened from a conversation row: name, ID, official account,
 * reviewers' marks, and the conversation it was opened from (pinned under this user, marked).
 */
public class MessageAuditUserProfileActivity extends AppCompatActivity {
    private static final String EXTRA_PROFILE = "audit_profile";
    private static final String EXTRA_CONVERSATION = "audit_conversation_id";
    private static final String EXTRA_PINNED = "audit_personal_pinned";
    private static final String EXTRA_MARKED = "audit_conversation_marked";
    private static final String EXTRA_USER_A = "audit_user_a";
    private static final String EXTRA_USER_B = "audit_user_b";
    private static final String EXTRA_PEER_NAME = "audit_peer_name";

    private CustomerServiceRepository.AuditProfile profile;

    public static Intent createIntent(Context context, CustomerServiceRepository.AuditProfile profile,
                                      String conversationID, boolean personalPinned, boolean conversationMarked,
                                      String userA, String userB) {
        return new Intent(context, MessageAuditUserProfileActivity.class)
                .putExtra(EXTRA_PROFILE, JSON.toJSONString(profile))
                .putExtra(EXTRA_CONVERSATION, conversationID)
                .putExtra(EXTRA_PINNED, personalPinned)
                .putExtra(EXTRA_MARKED, conversationMarked)
                .putExtra(EXTRA_USER_A, userA)
                .putExtra(EXTRA_USER_B, userB);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profile = JSON.parseObject(getIntent().getStringExtra(EXTRA_PROFILE),
                CustomerServiceRepository.AuditProfile.class);
        if (profile == null || TextUtils.isEmpty(profile.userID)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_message_audit_user_profile);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        String conversationID = getIntent().getStringExtra(EXTRA_CONVERSATION);
        render();
        // The server's current view of the user replaces the row's copy.
        CustomerServiceRepository.getInstance().listAuditConversations(profile.userID, null, 1,
                new CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage>() {
                    @Override
                    public void onSuccess(CustomerServiceRepository.AuditConversationPage page) {
                        CustomerServiceRepository.AuditProfile fresh = page.profiles.get(profile.userID);
                        if (fresh == null || isFinishing()) return;
                        profile = fresh;
                        render();
                    }

                    @Override
                    public void onError(int code, String message) {
                    }
                });
        AuditPageVisibilityGuard.profile(this, conversationID, profile.userID);
    }

    private void render() {
        String name = TextUtils.isEmpty(profile.nickname) ? profile.userID : profile.nickname;
        AvatarImage avatar = findViewById(R.id.auditProfileAvatar);
        avatar.load(profile.faceURL, name);
        ((TextView) findViewById(R.id.auditProfileName)).setText(name + (profile.official ? " · 官方" : ""));
        ((TextView) findViewById(R.id.auditProfileID)).setText("ID " + profile.userID);
        String me = BaseApp.inst().loginCertificate == null ? "" : BaseApp.inst().loginCertificate.userID;
        String marks = AuditMarkerFormatter.userMarkLabel(profile.markers, me, profile.marked, false);
        ((TextView) findViewById(R.id.auditProfileMarks)).setText(marks.isEmpty() ? "未被标记" : marks);

        String conversationID = getIntent().getStringExtra(EXTRA_CONVERSATION);
        String userA = getIntent().getStringExtra(EXTRA_USER_A);
        String userB = getIntent().getStringExtra(EXTRA_USER_B);
        TextView conversation = findViewById(R.id.auditProfileConversation);
        if (TextUtils.isEmpty(conversationID) || TextUtils.isEmpty(userA) || TextUtils.isEmpty(userB)) {
            conversation.setVisibility(View.GONE);
            return;
        }
        String peer = getIntent().getStringExtra(EXTRA_PEER_NAME);
        StringBuilder text = new StringBuilder("与 ")
                .append(TextUtils.isEmpty(peer) ? (profile.userID.equals(userA) ? userB : userA) : peer)
                .append(" 的对话");
        if (getIntent().getBooleanExtra(EXTRA_PINNED, false)) text.append(" · 已置顶");
        if (getIntent().getBooleanExtra(EXTRA_MARKED, false)) text.append(" · 已标记");
        conversation.setText(text);
        conversation.setOnClickListener(v -> {
            CustomerServiceRepository.AuditConversation item = new CustomerServiceRepository.AuditConversation();
            item.conversationID = conversationID;
            item.userA = userA;
            item.userB = userB;
            startActivity(MessageAuditConversationActivity.createIntent(this, item,
                    profile.userID.equals(userA) ? profile : null, profile.userID.equals(userB) ? profile : null));
        });
    }
}
