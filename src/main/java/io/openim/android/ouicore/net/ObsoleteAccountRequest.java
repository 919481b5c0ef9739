package io.openim.android.ouicore.net;

import java.io.IOException;

/** A routed request abandoned because the account changed while it was under way. */
public class ObsoleteAccountRequest extends IOException {
    public ObsoleteAccountRequest() {
        super("Account changed during request");
    }
}
