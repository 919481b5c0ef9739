package io.openim.android.ouicore.base.vm;

import androidx.lifecycle.MutableLiveData;

/** Observable state with an initial value. */
public class State<T> extends MutableLiveData<T> {
    public State(T value) {
        super(value);
    }

    public T val() {
        return getValue();
    }
}
