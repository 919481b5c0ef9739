// Stand-in for the OPPO (HeyTap) push SDK's result callback
// (com.heytap.msp.push.callback.ICallBackResultService), which no registry here serves.
// HeytapPushManager.register answers through onRegister.
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    void onRegister(int responseCode, String message, String registerId, String token);

    void onUnRegister(int responseCode, String packageName, String token);

    void onGetPushStatus(int responseCode, int status);

    void onGetNotificationStatus(int responseCode, int status);

    void onSetPushTime(int responseCode, String content);

    void onError(int responseCode, String registerId, String packageName, String extra);
}
