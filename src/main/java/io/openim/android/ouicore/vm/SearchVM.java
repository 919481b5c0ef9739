package io.openim.android.ouicore.vm;

import androidx.lifecycle.MutableLiveData;

import io.openim.android.ouicore.base.BaseViewModel;
import io.openim.android.ouicore.base.IView;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.GroupInfo;
import io.openim.android.sdk.models.PublicUserInfo;
import io.openim.android.sdk.models.UserInfo;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Finds a user or a group by ID through the IM SDK. */
public class SearchVM extends BaseViewModel<IView> {
    /** True: the search is for a person; false: for a group. */
    public boolean isPerson = true;
    /** The keyword last submitted. */
    public final MutableLiveData<String> searchContent = new MutableLiveData<>("");
    public final MutableLiveData<List<GroupInfo>> groupsInfo = new MutableLiveData<>(new ArrayList<>());
    public final MutableLiveData<List<UserInfo>> userInfo = new MutableLiveData<>(new ArrayList<>());

    /**
     * Looks the groups with that ID up; the result (empty when none is found, or on a failure,
     * which is also told) arrives through {@link #groupsInfo}.
     */
    public void searchGroup(String groupID) {
        OpenIMClient.getInstance().groupManager.getGroupsInfo(new OnBase<List<GroupInfo>>() {
            @Override
            public void onError(int code, String error) {
                if (getIView() != null) getIView().toast(error);
                groupsInfo.setValue(new ArrayList<>());
            }

            @Override
            public void onSuccess(List<GroupInfo> data) {
                groupsInfo.setValue(new ArrayList<>(data));
            }
        }, Collections.singletonList(groupID));
    }

    /**
     * The user whose ID is {@code userID}: emits that user and completes, completes without an item
     * when there is none, or fails with the SDK's error.
     */
    public Observable<UserInfo> queryUserForFriendSearch(String userID) {
        return Observable.create(emitter -> OpenIMClient.getInstance().userInfoManager.getUsersInfo(
            new OnBase<List<PublicUserInfo>>() {
                @Override
                public void onError(int code, String error) {
                    emitter.tryOnError(new IllegalStateException(code + " " + error));
                }

                @Override
                public void onSuccess(List<PublicUserInfo> data) {
                    for (PublicUserInfo found : data) {
                        if (!userID.equals(found.getUserID())) continue;
                        UserInfo user = new UserInfo();
                        user.setUserID(found.getUserID());
                        user.setNickname(found.getNickname());
                        user.setFaceURL(found.getFaceURL());
                        user.setEx(found.getEx());
                        emitter.onNext(user);
                    }
                    emitter.onComplete();
                }
            }, Collections.singletonList(userID)));
    }
}
