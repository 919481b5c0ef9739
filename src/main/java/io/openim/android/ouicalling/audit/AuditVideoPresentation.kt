/*
 * Keeps which of two feed positions, 1 or 2, is primary for one session at a time; a new session
 * ID resets it to 1.
 */
package io.openim.android.ouicalling.audit

object AuditVideoPresentation {
    private var session = ""
    private var selected = 1

    fun primary(sessionID: String, firstAvailable: Boolean, secondAvailable: Boolean): Int {
        if (session != sessionID) {
            session = sessionID
            selected = 1
        }
        // A single available feed wins over any earlier select; with both or neither available the
        // stored choice is kept.
        if (firstAvailable && !secondAvailable) selected = 1
        if (secondAvailable && !firstAvailable) selected = 2
        return selected
    }

    fun select(sessionID: String, position: Int) {
        session = sessionID
        selected = position
    }
}
