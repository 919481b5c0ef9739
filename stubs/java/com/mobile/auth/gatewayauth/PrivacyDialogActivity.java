// Stand-in for the carrier one-click login SDK (com.mobile.auth.gatewayauth): its privacy dialog, a
// panel of a title bar (title and close button), a body holding the protocol text, and a footer with
// the consent action, found by the SDK's ids (com.mobile.auth.R.id.authsdk_privacy_*).
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobile.auth.R;

public class PrivacyDialogActivity extends Activity {
    static final String EXTRA_NUMBER = "number";
    private boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout window = new FrameLayout(this);
        window.setBackgroundColor(0x99000000);
        RelativeLayout panel = new RelativeLayout(this);
        panel.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams panelLayout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        window.addView(panel, panelLayout);

        RelativeLayout title = new RelativeLayout(this);
        title.setId(R.id.authsdk_privacy_title_view);
        TextView titleText = new TextView(this);
        titleText.setText("Sign in with " + getIntent().getStringExtra(EXTRA_NUMBER));
        title.addView(titleText);
        ImageButton close = new ImageButton(this);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setOnClickListener(v -> answer(false));
        title.addView(close);

        RelativeLayout body = new RelativeLayout(this);
        body.setId(R.id.authsdk_privacy_body_view);
        RelativeLayout.LayoutParams bodyLayout = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyLayout.addRule(RelativeLayout.BELOW, R.id.authsdk_privacy_title_view);
        RelativeLayout protocol = new RelativeLayout(this);
        protocol.setId(R.id.authsdk_privacy_protocol_view);
        TextView policy = new TextView(this);
        policy.setText("The carrier confirms this phone's number to sign you in. By continuing you agree"
                + " to the carrier's authentication terms.");
        protocol.addView(policy);
        body.addView(protocol);

        RelativeLayout footer = new RelativeLayout(this);
        RelativeLayout.LayoutParams footerLayout = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        footerLayout.addRule(RelativeLayout.BELOW, R.id.authsdk_privacy_body_view);
        TextView action = new TextView(this);
        action.setText("Agree and sign in");
        action.setOnClickListener(v -> answer(true));
        footer.addView(action);

        panel.addView(title, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.addView(body, bodyLayout);
        panel.addView(footer, footerLayout);
        setContentView(window);
    }

    private void answer(boolean consent) {
        if (answered) return;
        answered = true;
        if (consent) {
            PhoneNumberAuthHelper.current().consented();
        } else {
            PhoneNumberAuthHelper.current().cancelled();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        answer(false);
    }

    @Override
    protected void onDestroy() {
        if (!answered) {
            answered = true;
            PhoneNumberAuthHelper.current().cancelled();
        }
        super.onDestroy();
    }
}
