package io.openim.android.ouicore.api;

import io.openim.android.ouicore.diagnostics.RtcRequestEvidence;
import io.openim.android.ouicore.net.RtcEndpointRoute;
import io.reactivex.Observable;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Tag;
import retrofit2.http.Url;

/** POSTs to absolute chat or IM API URLs with the caller's token. */
public interface NiService {
    @POST
    Observable<ResponseBody> CommNI(@Url String url, @Header("token") String token,
                                    @Body RequestBody body);

    /** The route, when given, pins the request to its entry host (see AppEndpoints.HTTP). */
    @POST
    Observable<ResponseBody> rtcToken(@Url String url, @Header("token") String token,
                                      @Body RequestBody body, @Tag RtcRequestEvidence evidence,
                                      @Tag RtcEndpointRoute route);
}
