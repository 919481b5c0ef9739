/*
 * Non-instantiable holder for a static hook that accepts diagnostic write tasks.
 */
package io.openim.android.ouicalling.livekit;

import java.util.concurrent.Future;

final class CallDiagnosticLog {
    private CallDiagnosticLog() {
    }

    static Future<?> enqueue(Runnable write) {
        return null;
    }
}
