package io.openim.android.demo.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import io.openim.android.demo.R;
import io.openim.android.demo.databinding.FragmentPersonalPageBinding;
import io.openim.android.demo.ui.personal.FeedbackActivity;
import io.openim.android.demo.ui.personal.LoginRecordsActivity;
import io.openim.android.demo.ui.personal.ReportListActivity;
import io.openim.android.ouicore.base.BaseFragment;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.vm.UserLogic;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.UserInfo;

/** The profile tab: the signed-in user's card and the settings rows. */
public class PersonalFragment extends BaseFragment {
    private FragmentPersonalPageBinding view;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle state) {
        view = FragmentPersonalPageBinding.inflate(inflater, container, false);
        return view.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (IMUtil.isLogged()) load();
    }

    @Override
    public void onViewCreated(@NonNull View root, Bundle state) {
        view.scrollContent.deviceManagement.setOnClickListener(v ->
            startActivity(new Intent(getContext(), LoginRecordsActivity.class)));
        view.scrollContent.myReportsLy.setOnClickListener(v ->
            startActivity(new Intent(getContext(), ReportListActivity.class)));
        view.scrollContent.feedbackLy.setOnClickListener(v ->
            startActivity(new Intent(getContext(), FeedbackActivity.class)));
        view.scrollContent.aboutLy.setOnClickListener(v ->
            startActivity(new Intent(getContext(), AboutActivity.class)));
        // A session restored after the page opened loads it then.
        Easy.find(UserLogic.class).loginStatus.observe(getViewLifecycleOwner(), status -> {
            if (status == UserLogic.LoginStatus.SUCCEED && isResumed()) load();
        });
    }

    private void load() {
        OpenIMClient.getInstance().userInfoManager.getSelfUserInfo(new OnBase<UserInfo>() {
            @Override
            public void onError(int code, String error) {
                toast(error);
            }

            @Override
            public void onSuccess(UserInfo user) {
                if (view == null) return;
                view.scrollContent.name.setText(user.getNickname());
                view.scrollContent.userIdLy.setText(getString(R.string.profile_user_id, user.getUserID()));
                view.scrollContent.avatar.load(user.getFaceURL(), user.getNickname());
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;
    }
}
