package io.openim.android.ouicore.net.RXRetrofit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.diagnostics.ManualHttpTrace;
import io.openim.android.ouicore.diagnostics.RtcRequestEvidence;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.net.AppDns;
import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.utils.Common;
import io.reactivex.ObservableTransformer;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Retrofit services on the business (chat) API: relative paths resolve against
 * {@link Constants#getChatTokenUrl()}, and every routed request goes to the host AppEndpoints has
 * verified. Also the registry of running subscriptions per owner.
 */
public class N {
    /** Services by class, each with the chat base it was made for. */
    private static final Map<Class<?>, Service> SERVICES = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Service> SERVICES_WITHOUT_REPLAY = new ConcurrentHashMap<>();
    private static final Map<Object, List<Disposable>> DISPOSES = new ConcurrentHashMap<>();
    private static final Scheduler MAIN = Schedulers.from(command -> Common.UIHandler.post(command));

    /** Adds operationID, and the chat token to chat API calls that carry none of their own. */
    private static final Interceptor HEADERS = chain -> {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();
        if (request.header("operationID") == null) {
            builder.header("operationID", UUID.randomUUID().toString());
        }
        BaseApp app = BaseApp.inst();
        LoginCertificate certificate = app == null ? null : app.loginCertificate;
        if (request.header("token") == null && certificate != null && certificate.chatToken != null
                && request.url().encodedPath().startsWith("/chat/")) {
            builder.header("token", certificate.chatToken);
        }
        return chain.proceed(builder.build());
    };

    /** Gives an RTC credential request's evidence the answering host, request ID and status. */
    private static final Interceptor EVIDENCE = chain -> {
        Request request = chain.request();
        Response response = chain.proceed(request);
        RtcRequestEvidence evidence = request.tag(RtcRequestEvidence.class);
        if (evidence != null) {
            String host = request.url().port() == 443 ? request.url().host()
                    : request.url().host() + ":" + request.url().port();
            evidence.observe(host, response.header("X-Request-ID"),
                    Collections.singletonMap("httpStatus", response.code()));
        }
        return response;
    };

    private static final OkHttpClient CLIENT = client(true);
    private static final OkHttpClient CLIENT_WITHOUT_REPLAY = client(false);

    private static OkHttpClient client(boolean replay) {
        return new OkHttpClient.Builder()
                .dns(AppDns.INSTANCE)
                .addInterceptor(HEADERS)
                .addInterceptor(AppEndpoints.HTTP)
                .addInterceptor(EVIDENCE)
                .eventListenerFactory(ManualHttpTrace.factory(ManualHttpTrace.Scope.API))
                .retryOnConnectionFailure(replay)
                .connectTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    private static final class Service {
        final String base;
        final Object api;

        Service(String base, Object api) {
            this.base = base;
            this.api = api;
        }
    }

    /** Made again when the chat base has moved (another endpoint selected or set). */
    private static <T> T service(Map<Class<?>, Service> services, Class<T> type, boolean replay) {
        String base = Constants.getChatTokenUrl();
        Service current = services.get(type);
        if (current == null || !current.base.equals(base)) {
            current = new Service(base, new Retrofit.Builder()
                    .baseUrl(base)
                    .callFactory(new BusinessCallFactory(replay ? CLIENT : CLIENT_WITHOUT_REPLAY))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(type));
            services.put(type, current);
        }
        return type.cast(current.api);
    }

    public static <T> T API(Class<T> service) {
        return service(SERVICES, service, true);
    }

    /** For writes that must never be sent twice: no automatic retry of a failed connection. */
    public static <T> T APIWithoutReplay(Class<T> service) {
        return service(SERVICES_WITHOUT_REPLAY, service, false);
    }

    /** Works on an IO thread, delivers on the main thread. */
    public static <T> ObservableTransformer<T, T> IOMain() {
        return upstream -> upstream.subscribeOn(Schedulers.io())
                .observeOn(MAIN);
    }

    public static void addDispose(Object key, Disposable disposable) {
        if (key == null || disposable == null) return;
        DISPOSES.computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<>()))
                .add(disposable);
    }

    public static void removeDispose(Object key, Disposable disposable) {
        if (key == null) return;
        List<Disposable> list = DISPOSES.get(key);
        if (list == null) return;
        list.remove(disposable);
        if (list.isEmpty()) DISPOSES.remove(key, list);
    }

    /** Disposes of every subscription registered under {@code key}. */
    public static void clearDispose(Object key) {
        if (key == null) return;
        List<Disposable> list = DISPOSES.remove(key);
        if (list == null) return;
        synchronized (list) {
            for (Disposable disposable : list) disposable.dispose();
        }
    }
}
