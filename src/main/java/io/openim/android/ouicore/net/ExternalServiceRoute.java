package io.openim.android.ouicore.net;

import java.util.Arrays;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;

/**
 * Outside web services the app calls directly (the map service's REST API, the IP lookup). While
 * the stand-in setting ({@link EndpointPolicy#SETTING}) is set, their requests go to the stand-in
 * server instead, with path and query unchanged; unset, they pass untouched.
 */
public final class ExternalServiceRoute {
    static final List<String> HOSTS = Arrays.asList("restapi.amap.com", "whois.pconline.com.cn");

    public static final Interceptor INTERCEPTOR = chain -> {
        Request request = chain.request();
        String standIn = EndpointPolicy.standIn();
        if (standIn == null || !HOSTS.contains(request.url().host())) return chain.proceed(request);
        HttpUrl target = HttpUrl.parse("https://" + standIn + "/");
        if (target == null) return chain.proceed(request);
        HttpUrl moved = request.url().newBuilder()
                .scheme("https")
                .host(target.host())
                .port(target.port())
                .build();
        return chain.proceed(request.newBuilder().url(moved).build());
    };

    private ExternalServiceRoute() {}
}
