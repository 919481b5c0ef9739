package io.openim.android.demo.ui.audit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.openim.android.demo.R;

/** The audited conversations of one user: the audit list fixed to that user. */
public class MessageAuditUserConversationsActivity extends AppCompatActivity {
    private static final String EXTRA_USER = "audit_user_id";
    private static final String EXTRA_NAME = "audit_user_name";

    public static Intent createIntent(Context context, String userID, String displayName) {
        return new Intent(context, MessageAuditUserConversationsActivity.class)
                .putExtra(EXTRA_USER, userID).putExtra(EXTRA_NAME, displayName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String userID = getIntent().getStringExtra(EXTRA_USER);
        if (TextUtils.isEmpty(userID)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_message_audit_user_conversations);
        String name = getIntent().getStringExtra(EXTRA_NAME);
        ((TextView) findViewById(R.id.auditUserTitle)).setText(
                (TextUtils.isEmpty(name) ? userID : name) + " 的对话");
        findViewById(R.id.back).setOnClickListener(v -> finish());
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.auditUserConversations, MessageAuditFragment.forUser(userID))
                    .commitNow();
        }
        AuditPageVisibilityGuard.user(this, userID);
    }
}
