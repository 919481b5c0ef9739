package io.openim.android.ouicalling;

/**
 * Placeholder so that the announcement controller, which asks ARouter for the call service and
 * reads {@link #isCalling()}, compiles before the calls issue writes the real service (ARouter path
 * /CallingService/CallingServiceImp). It has no behaviour and nothing creates it: replace this file
 * with the calls issue's class.
 */
public abstract class CallingServiceImp {
    public abstract boolean isCalling();
}
