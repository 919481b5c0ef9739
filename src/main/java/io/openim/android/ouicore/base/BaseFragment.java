package io.openim.android.ouicore.base;

import android.widget.Toast;

import androidx.fragment.app.Fragment;

import io.openim.android.ouicore.widget.AppNotice;

public class BaseFragment extends Fragment {
    public void toast(String msg) {
        if (getContext() == null) return;
        AppNotice.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
