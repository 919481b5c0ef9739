package io.openim.android.ouicore.base;

/** The screen a view model reports to. */
public interface IView {
    void toast(String msg);
}
