// Stand-in for the vivo push SDK's action callback (com.vivo.push.IPushActionListener), which no
// registry here serves: the state of a push switch request, 0 on success.
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
