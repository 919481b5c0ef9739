// Stand-in for the carrier one-click login SDK (com.mobile.auth.gatewayauth): hears the outcome of
// getLoginToken as JSON {"code", "msg", "token"}.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
