package io.openim.android.ouicore.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.net.RXRetrofit.Exception.NetworkException;
import io.openim.android.ouicore.net.RXRetrofit.Exception.RXRetrofitException;
import retrofit2.HttpException;

/** Texts for users from errors: server messages as given, technical details never. */
public final class UserErrorMessage {
    /** The text a notice shows; technical text becomes a friendly one. Never null. */
    public static CharSequence forNotice(Context context, CharSequence message) {
        if (message == null) return "";
        if (!technical(message.toString())) return message;
        return context.getText(R.string.friendly_error_operation_failed);
    }

    public static String fromThrowable(Throwable error) {
        for (Throwable item = error; item != null; item = item.getCause()) {
            if (item instanceof RXRetrofitException) {
                return fromError(((RXRetrofitException) item).errCode, item.getMessage());
            }
            if (item instanceof HttpException) return fromError(((HttpException) item).code(), null);
            if (item instanceof NetworkException || item instanceof IOException) {
                return text(R.string.friendly_error_network_unavailable);
            }
        }
        return text(R.string.friendly_error_operation_failed);
    }

    /** The server's message for a business error; a generic text for 5xx or technical detail. */
    public static String fromError(int code, String detail) {
        if (code >= 500 && code < 600) return text(R.string.friendly_error_server_unavailable);
        if (!TextUtils.isEmpty(detail) && !technical(detail)) return detail;
        return text(R.string.friendly_error_operation_failed);
    }

    private static boolean technical(String text) {
        return text.contains("://") || text.contains("Exception") || text.contains("java.")
                || text.contains("\n\tat ");
    }

    private static String text(int id) {
        BaseApp app = BaseApp.inst();
        return app == null ? "" : app.getString(id);
    }

    private UserErrorMessage() {}
}
