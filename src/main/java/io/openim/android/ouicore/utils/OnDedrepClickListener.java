package io.openim.android.ouicore.utils;

import android.os.SystemClock;
import android.view.View;

/** A click listener that ignores repeated clicks within 800 ms. */
public abstract class OnDedrepClickListener implements View.OnClickListener {
    private static final long INTERVAL_MS = 800;
    private long lastClick = -INTERVAL_MS;

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClick < INTERVAL_MS) return;
        lastClick = now;
        click(v);
    }

    public abstract void click(View v);
}
