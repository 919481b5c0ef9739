package io.openim.android.ouicore.vm;

import io.openim.android.ouicore.base.BaseViewModel;
import io.openim.android.ouicore.base.vm.State;

/** Pending friend and group applications, shown as a dot on the contacts tab. */
public class NotificationVM extends BaseViewModel {
    public final State<Integer> friendDot = new State<>(0);
    public final State<Integer> groupDot = new State<>(0);

    public boolean hasDot() {
        Integer friends = friendDot.val();
        Integer groups = groupDot.val();
        return friends != null && friends > 0 || groups != null && groups > 0;
    }
}
