/*
 * Receives OPPO pass-through data messages and passes the raw payload to the shared push router.
 * The data extra is preferred, the content field is the fallback, and a null or blank payload is
 * dropped.
 */
package io.openim.android.demo.services;

import android.content.Context;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.DataMessageCallbackService;

import io.openim.android.demo.push.AndroidPushMessageRouter;

/**
 * OPPO 透传消息入口，只委托给共享路由器处理。
 */
public final class OppoDataMessageService extends DataMessageCallbackService {
    @Override
    public void processMessage(Context context, DataMessage dataMessage) {
        if (dataMessage == null) {
            return;
        }
        String raw = dataMessage.getDataExtra();
        if (raw == null || raw.trim().isEmpty()) {
            raw = dataMessage.getContent();
        }
        if (raw == null || raw.trim().isEmpty()) {
            return;
        }
        AndroidPushMessageRouter.handleRawPayload(context, raw);
    }
}
