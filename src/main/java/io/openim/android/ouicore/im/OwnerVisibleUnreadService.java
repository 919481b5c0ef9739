package io.openim.android.ouicore.im;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.utils.Common;
import io.reactivex.Observable;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * The unread count the account owner sees (the conversations visible to them, as the messages
 * tab counts them), handed to a presentation sink with the account it belongs to. A value is
 * visible only while it is the newest one and its account is still signed in.
 */
public final class OwnerVisibleUnreadService {
    private static final OwnerVisibleUnreadService INSTANCE = new OwnerVisibleUnreadService();

    /** The server's owner-visible unread endpoints (an absolute URL, the IM token). */
    public interface Api {
        @POST
        Observable<ResponseBody> count(@Url String url, @Header("token") String token,
                @Header("operationID") String operationID, @Body RequestBody body);
    }

    /** Receives each count with the user and IM token it was counted for. */
    public interface PresentationSink {
        void present(String user, String token, int value, BooleanSupplier visible);
    }

    private final AtomicLong generation = new AtomicLong();
    private volatile PresentationSink sink;
    /** The application whose count is observed (one per process; tests make several). */
    private BaseApp observed;

    private OwnerVisibleUnreadService() {
    }

    public static OwnerVisibleUnreadService getInstance() {
        return INSTANCE;
    }

    /** Sets the sink; from then on every change of the visible unread count reaches it. */
    public void setPresentationSink(PresentationSink presentationSink) {
        sink = presentationSink;
        Common.UIHandler.post(() -> {
            BaseApp app = BaseApp.inst();
            if (observed == app) return;
            observed = app;
            app.visibleConversationUnreadCount.observeForever(value ->
                    publish(value == null ? 0 : value));
        });
    }

    /**
     * Whether owner-visible unread counting is in place: a sink presents each count to the server
     * (proxy-sent cards and voice messages need it).
     */
    public boolean isNegotiated() {
        return sink != null;
    }

    private void publish(int value) {
        PresentationSink current = sink;
        LoginCertificate certificate = BaseApp.inst().loginCertificate;
        if (current == null || certificate == null || certificate.userID == null
                || certificate.imToken == null) {
            return;
        }
        long counted = generation.incrementAndGet();
        String user = certificate.userID;
        String token = certificate.imToken;
        current.present(user, token, Math.max(0, value), () -> {
            LoginCertificate now = BaseApp.inst().loginCertificate;
            return counted == generation.get() && now != null
                    && user.equals(now.userID) && token.equals(now.imToken);
        });
    }
}
