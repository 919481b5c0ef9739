/*
 * Coordinates reading and toggling the stranger-block setting through Gateway, while View renders,
 * confirms and shows notices. resume loads the policy; click reloads it and then asks View to
 * confirm the opposite value, and the confirmed action writes that value. A generation counter and
 * a busy flag keep one request in flight and make callbacks from before a pause or a newer request
 * do nothing.
 */
package io.openim.android.demo.ui.audit;

import io.openim.android.ouicore.repository.AuditExtendedPolicy;
import io.openim.android.ouicore.repository.AuditExtendedRepository;

/** Stranger policy read/write coordination. */
final class AuditContactPolicyController {
    interface Gateway {
        boolean allowed();
        void read(AuditExtendedRepository.Callback<AuditExtendedPolicy.ContactPolicy> callback);
        void write(AuditExtendedPolicy.ContactPolicy current, boolean blockStrangers,
                   AuditExtendedRepository.Callback<AuditExtendedPolicy.ContactPolicy> callback);
    }

    interface View {
        void render();
        void confirm(boolean blockStrangers, Runnable action);
        void notice(String message);
        void dismiss();
    }

    private final Gateway gateway; private final View view;
    private boolean active; private boolean busy; private AuditExtendedPolicy.ContactPolicy state;
    /**
     * Increased by each refresh and by pause. Each callback carries the value it started with and
     * is ignored once the two differ.
     */
    private long generation;

    AuditContactPolicyController(Gateway gateway, View view) {
        this.gateway = gateway; this.view = view;
    }

    boolean canAct() { return active && !busy && gateway.allowed(); }

    void resume() { active = true; refresh(false); }

    /**
     * Invalidates pending callbacks and clears busy, so a request still in flight cannot block the
     * next resume.
     */
    void pause() { active = false; generation++; busy = false; state = null; view.dismiss(); }

    void click() { if (canAct()) refresh(true); }

    private boolean valid(long token) { return active && token == generation && gateway.allowed(); }

    private void refresh(boolean promptAfterLoad) {
        if (!active || busy || !gateway.allowed()) { view.render(); return; }
        // state is dropped while loading so that nothing acts on the old value.
        long token = ++generation; busy = true; state = null; view.render();
        gateway.read(new AuditExtendedRepository.Callback<AuditExtendedPolicy.ContactPolicy>() {
            @Override public void success(AuditExtendedPolicy.ContactPolicy loaded) {
                if (!valid(token)) return; busy = false; state = loaded; view.render();
                // Because the policy is read fresh before the prompt, the confirm offers the
                // inverse of the server's current value and not of a cached one.
                if (promptAfterLoad) view.confirm(!loaded.blockStrangers,
                        () -> write(token, loaded, !loaded.blockStrangers));
            }
            @Override public void failure(int code, String message) {
                if (!valid(token)) return; busy = false; state = null; view.render();
                view.notice(message);
            }
        });
    }

    private void write(long token, AuditExtendedPolicy.ContactPolicy current, boolean blockStrangers) {
        // state must be the same object that was confirmed. Any reload in between makes an old
        // confirm do nothing.
        if (!valid(token) || busy || state != current) return;
        busy = true; view.render();
        gateway.write(current, blockStrangers, new AuditExtendedRepository.Callback<AuditExtendedPolicy.ContactPolicy>() {
            @Override public void success(AuditExtendedPolicy.ContactPolicy value) {
                if (!valid(token)) return; busy = false; state = value; view.render();
                view.notice("联系设置已更新");
            }
            @Override public void failure(int code, String message) {
                if (!valid(token)) return; busy = false; state = null; view.render();
                view.notice("操作结果未确认，正在刷新；再次修改需要重新确认");
                // busy is already false, so this refresh starts with a new token; any further
                // change needs a new click and confirm.
                refresh(false);
            }
        });
    }

    boolean busy() { return busy; }
    AuditExtendedPolicy.ContactPolicy state() { return state; }
}
