package io.openim.android.ouicalling;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.livekit.android.renderer.TextureViewRenderer;
import io.openim.android.ouicalling.vm.CallSession;
import io.openim.android.ouicore.widget.OngoingCallCapsuleExcluded;
import io.openim.android.ouicore.widget.OngoingCallCapsuleManager;
import io.openim.android.ouicore.widget.OngoingCallCapsuleView;

/**
 * The call screen: rings out or in, answers, and runs the call with its microphone, speaker and
 * camera controls. Leaving it while the call goes on hands the call to the ongoing-call capsule
 * (or the floating window of a video call); coming back takes it back.
 */
public class CallActivity extends AppCompatActivity implements OngoingCallCapsuleExcluded,
        CallSession.Observer {
    private CallSession session;
    private TextView peerName;
    private TextView status;
    private View accept;
    private View reject;
    private View hangup;
    private View controls;
    private View microphone;
    private View speaker;
    private View camera;
    private View switchCamera;
    private TextureViewRenderer localRenderer;
    private TextureViewRenderer remoteRenderer;
    private boolean renderersAttached;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = CallSession.current();
        if (session == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_call);
        peerName = findViewById(R.id.call_peer_name);
        status = findViewById(R.id.call_status);
        accept = findViewById(R.id.call_accept);
        reject = findViewById(R.id.call_reject);
        hangup = findViewById(R.id.call_hangup);
        controls = findViewById(R.id.call_controls);
        microphone = findViewById(R.id.call_microphone);
        speaker = findViewById(R.id.call_speaker);
        camera = findViewById(R.id.call_camera);
        switchCamera = findViewById(R.id.call_switch_camera);
        localRenderer = new TextureViewRenderer(this);
        remoteRenderer = new TextureViewRenderer(this);
        ((FrameLayout) findViewById(R.id.call_local_video)).addView(localRenderer);
        ((FrameLayout) findViewById(R.id.call_remote_video)).addView(remoteRenderer);
        accept.setOnClickListener(v -> answer(true));
        reject.setOnClickListener(v -> answer(false));
        hangup.setOnClickListener(v -> session.hangUp());
        microphone.setOnClickListener(v -> session.setMicrophoneEnabled(!session.isMicrophoneEnabled()));
        speaker.setOnClickListener(v -> session.setSpeakerEnabled(!session.isSpeakerEnabled()));
        camera.setOnClickListener(v -> session.setCameraEnabled(!session.isCameraEnabled()));
        switchCamera.setOnClickListener(v -> session.switchCamera());
        findViewById(R.id.call_minimize).setOnClickListener(v -> minimize());
        session.addObserver(this);
        handleAction(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleAction(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (session == null) return;
        // Back on the call screen: the capsule and the floating window step aside.
        CallCapsule.dismiss();
        render();
    }

    @Override
    public void onBackPressed() {
        minimize();
    }

    @Override
    protected void onDestroy() {
        if (session != null) {
            session.removeObserver(this);
            if (renderersAttached) session.detachRenderers();
        }
        super.onDestroy();
    }

    @Override
    public void onCallChanged(CallSession call) {
        render();
    }

    /** Leaves the screen; the call goes on in the capsule. */
    private void minimize() {
        if (session.status() != CallSession.Status.ENDED) CallCapsule.show(this, session);
        finish();
    }

    private void answer(boolean take) {
        IncomingCallRingingService.stop(this, session.roomID(), take ? "accept" : "reject");
        if (take) session.accept(); else session.reject();
    }

    private void handleAction(Intent intent) {
        String action = intent == null ? null : intent.getStringExtra(IncomingCallRingingService.EXTRA_ACTION);
        if ("accept".equals(action)) {
            answer(true);
        } else if ("reject".equals(action)) {
            answer(false);
        }
    }

    private void render() {
        CallSession.Status current = session.status();
        if (current == CallSession.Status.ENDED) {
            IncomingCallRingingService.stop(this, session.roomID(), "ended");
            CallCapsule.end(this);
            finish();
            return;
        }
        if (current == CallSession.Status.CONNECTED && !renderersAttached) {
            session.attachRenderers(localRenderer, remoteRenderer);
            renderersAttached = true;
        }
        peerName.setText(session.peerName());
        status.setText(statusText(this, session));
        boolean incoming = current == CallSession.Status.INCOMING;
        accept.setVisibility(incoming ? View.VISIBLE : View.GONE);
        reject.setVisibility(incoming ? View.VISIBLE : View.GONE);
        hangup.setVisibility(incoming ? View.GONE : View.VISIBLE);
        controls.setVisibility(incoming ? View.GONE : View.VISIBLE);
        microphone.setSelected(session.isMicrophoneEnabled());
        speaker.setSelected(session.isSpeakerEnabled());
        camera.setSelected(session.isCameraEnabled());
        switchCamera.setEnabled(session.isCameraEnabled());
        localRenderer.setVisibility(session.isCameraEnabled() ? View.VISIBLE : View.INVISIBLE);
        OngoingCallNotification.update(this, session);
    }

    static String statusText(Context context, CallSession session) {
        switch (session.status()) {
            case OUTGOING:
                return context.getString(R.string.call_status_outgoing);
            case INCOMING:
                return context.getString(R.string.call_status_incoming);
            case CONNECTING:
                return context.getString(R.string.call_status_connecting);
            case CONNECTED:
                return context.getString(session.networkWarning() > 0
                        ? R.string.call_network_weak : R.string.call_status_connected);
            default:
                return context.getString(R.string.call_status_ended);
        }
    }

    /** The call while it is off its screen: the capsule on pages, and its notification. */
    static final class CallCapsule implements CallSession.Observer {
        private static CallCapsule shown;
        private final Context context;
        private final CallSession session;

        private CallCapsule(Context context, CallSession session) {
            this.context = context.getApplicationContext();
            this.session = session;
        }

        static void show(Context context, CallSession session) {
            dismiss();
            CallCapsule capsule = new CallCapsule(context, session);
            shown = capsule;
            session.addObserver(capsule);
            InAppCallBannerManager banner = InAppCallBannerManager.getInstance();
            if (session.status() == CallSession.Status.INCOMING) {
                banner.showIncoming(session::reject, () -> {
                    IncomingCallRingingService.stop(capsule.context, session.roomID(), "accept");
                    session.accept();
                }, capsule::open);
            } else {
                OngoingCallCapsuleManager.getInstance().show(capsule::open, null,
                        () -> session.setMicrophoneEnabled(!session.isMicrophoneEnabled()),
                        () -> session.setSpeakerEnabled(!session.isSpeakerEnabled()), session::hangUp, true);
            }
            // A video call goes on in the floating window, so the capsule stays hidden meanwhile.
            OngoingCallCapsuleManager.getInstance().updateVideoMode(session.isVideo());
            if (session.isVideo()) InAppVideoCallWindowManager.getInstance().show(session);
            capsule.onCallChanged(session);
        }

        /** Back on the call screen. */
        static void dismiss() {
            CallCapsule capsule = shown;
            shown = null;
            if (capsule == null) return;
            capsule.session.removeObserver(capsule);
            InAppCallBannerManager.getInstance().hide();
            OngoingCallCapsuleManager.getInstance().updateVideoMode(false);
            InAppVideoCallWindowManager.getInstance().end();
        }

        static void end(Context context) {
            dismiss();
            InAppCallBannerManager.getInstance().end();
            OngoingCallNotification.update(context, null);
        }

        private void open() {
            Intent intent = new Intent(context, CallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        @Override
        public void onCallChanged(CallSession call) {
            if (call.status() == CallSession.Status.ENDED) {
                IncomingCallRingingService.stop(context, call.roomID(), "ended");
                end(context);
                return;
            }
            InAppCallBannerManager banner = InAppCallBannerManager.getInstance();
            banner.updatePeer(call.peerName(), call.peerFaceURL());
            banner.updateStatus(statusText(context, call));
            banner.updateConnected(call.status() == CallSession.Status.CONNECTED);
            banner.updateMicrophoneEnabled(call.isMicrophoneEnabled());
            banner.updateSpeakerEnabled(call.isSpeakerEnabled());
            banner.updateNetworkWarnings(call.networkWarning() > 0, false);
            OngoingCallNotification.update(context, call);
        }
    }
}
