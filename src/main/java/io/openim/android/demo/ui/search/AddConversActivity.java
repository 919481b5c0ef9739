/*
 * Searches for one user or one group by ID, and shows loading, result, not-found, failure or empty
 * states. Typing only invalidates the current results; the remote query runs only when the
 * keyboard search key or the search button submits. Three fields keep the state consistent.
 * searching blocks a second submit, searchVersion makes a stale user response drop itself, and
 * userSearchObserver lets an edit or teardown dispose of a pending user query. Group results come
 * back through the SearchVM LiveData observer, and user results come back through a per-request
 * DisposableObserver.
 */
package io.openim.android.demo.ui.search;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.recyclerview.widget.LinearLayoutManager;

import io.openim.android.demo.databinding.ActivityAddFriendBinding;
import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.utils.SinkHelper;
import io.openim.android.ouicore.utils.UserExUtil;
import io.openim.android.ouicore.vm.SearchVM;
import io.openim.android.sdk.models.GroupInfo;
import io.openim.android.sdk.models.UserInfo;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddConversActivity
    extends
        BaseActivity<SearchVM, ActivityAddFriendBinding> {

    /**
     * Reuses the contact-search adapter. It is built with vm.isPerson, so it renders either users
     * or groups.
     */
    private SearchContactActivity.RecyclerViewAdapter adapter;
    private DisposableObserver<UserInfo> userSearchObserver;
    /**
     * Bumped on every edit and every user submit. A user response is applied only if its captured
     * version still equals this value.
     */
    private int searchVersion;
    /**
     * True from submit until a response is applied. While true, the search button is disabled and
     * submitSearch returns early.
     */
    private boolean searching;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        bindVM(SearchVM.class, true);
        super.onCreate(savedInstanceState);
        bindViewDataBinding(ActivityAddFriendBinding.inflate(getLayoutInflater()));

        // Defaults to user search when the extra is missing.
        vm.isPerson = getIntent().getBooleanExtra("result", true);
        setLightStatus();

        SinkHelper.get(this).setTranslucentStatus(view.getRoot());

        initView();
    }

    private void initView() {
        view.input.getEditText().setHint(vm.isPerson ? R.string.search_by_id
            : R.string.search_group_by_id);
        view.emptyTitle.setText(vm.isPerson ? io.openim.android.demo.R.string.add_friend_empty_title
            : io.openim.android.demo.R.string.add_group_empty_title);
        view.emptyDescription.setText(vm.isPerson ? io.openim.android.demo.R.string.add_friend_empty_desc
            : io.openim.android.demo.R.string.add_group_empty_desc);
        view.pageTitle.setText(vm.isPerson ? R.string.add_friend
            : io.openim.android.demo.R.string.find_channel_title);
        view.notFind.setText(vm.isPerson ? R.string.friend_search_not_available
            : R.string.not_find_group);
        configureSearchField();

        view.back.back.setOnClickListener(v -> {
            finish();
        });

        adapter = new SearchContactActivity.RecyclerViewAdapter(this, vm.isPerson);
        view.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        view.recyclerView.setAdapter(adapter);

        // Starting with an empty searchContent means the group observer ignores any groupsInfo
        // value delivered before the first submit.
        vm.searchContent.setValue("");
        view.input.getEditText().setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        view.input.getEditText().setSingleLine(true);
        view.input.getEditText().setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            submitSearch();
            return true;
        });
        view.searchAction.setOnClickListener(v -> submitSearch());
        // Change only invalidates the result set. Submission is the remote-query boundary.
        view.input.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable editable) {
                // The pending query is disposed first and the version is bumped next. A response
                // that is already on its way then fails the version check instead of overwriting
                // the cleared list.
                cancelPendingSearch();
                searchVersion++;
                // Clearing searchContent makes the group observer ignore any in-flight group result.
                vm.searchContent.setValue("");
                restoreNotFoundText();
                clearResults(false);
                updateSearchAction();
            }
        });
        updateSearchAction();

        vm.groupsInfo.observe(this, groupInfos -> {
            // A group list is only bound while a submitted keyword is present. An edit clears the
            // keyword, which suppresses a late result.
            if (vm.isPerson || TextUtils.isEmpty(vm.searchContent.getValue())) return;
            List<SearchContactActivity.SearchItem> items = new ArrayList<>();
            for (GroupInfo g : groupInfos) {
                items.add(new SearchContactActivity.SearchItem(g.getGroupID(), g.getGroupName(), g.getFaceURL()));
            }
            searching = false;
            updateSearchAction();
            bindResults(items);
        });
    }

    /**
     * Resizes the custom search input in code. It assumes the input's first child is a ViewGroup
     * whose first child is the leading icon, plus a child with id clearIv.
     */
    private void configureSearchField() {
        float density = getResources().getDisplayMetrics().density;
        view.input.setBackgroundColor(Color.TRANSPARENT);
        view.input.getEditText().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        view.input.getEditText().setPadding(0, 0, 0, 0);
        view.input.setPadding(0, 0, 0, 0);

        ViewGroup.LayoutParams layoutParams = view.input.getLayoutParams();
        // The height is the larger of 48dp and one line of text plus 16dp. For example, at density
        // 2 with a font spacing of 42px, the values are max(96, 74), so the height is 96px.
        float minimumHeight = Math.max(48f * density,
            view.input.getEditText().getPaint().getFontSpacing() + 16f * density);
        layoutParams.height = Math.round(minimumHeight);
        view.input.setLayoutParams(layoutParams);

        ViewGroup content = (ViewGroup) view.input.getChildAt(0);
        content.setPadding(Math.round(14f * density), 0, Math.round(4f * density), 0);
        View leading = content.getChildAt(0);
        ViewGroup.LayoutParams leadingParams = leading.getLayoutParams();
        leadingParams.width = leadingParams.height = Math.round(18f * density);
        leading.setLayoutParams(leadingParams);

        View clear = view.input.findViewById(R.id.clearIv);
        ViewGroup.LayoutParams clearParams = clear.getLayoutParams();
        // A 44dp-wide clear button with 13dp padding keeps an 18dp icon inside a larger touch
        // area.
        clearParams.width = Math.round(44f * density);
        clearParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        clear.setLayoutParams(clearParams);
        int padding = Math.round(13f * density);
        clear.setPadding(padding, padding, padding, padding);
        clear.setFocusable(true);
    }

    private void submitSearch() {
        String keyword = view.input.getEditText().getText().toString().trim();
        // Whitespace-only input and a second submit while one is in flight are both ignored.
        if (TextUtils.isEmpty(keyword) || searching) return;
        hideKeyboard();
        restoreNotFoundText();
        clearResults(false);
        // searchContent is set before the group query starts, because the group observer only
        // binds results while it is non-empty.
        vm.searchContent.setValue(keyword);
        searching = true;
        updateSearchAction();
        showLoadingState();

        if (!vm.isPerson) {
            // The group path does not use searchVersion or a disposable observer. Results arrive
            // later through the groupsInfo observer.
            vm.searchGroup(keyword);
            return;
        }
        // The version is captured per request, so each callback can tell whether a newer edit or
        // submit has replaced it.
        final int requestVersion = ++searchVersion;
        userSearchObserver = new DisposableObserver<UserInfo>() {
            private UserInfo exactUser;

            @Override
            public void onNext(UserInfo user) {
                // Null items are skipped and a later non-null user replaces an earlier one. The
                // last non-null user wins.
                if (user != null) exactUser = user;
            }

            @Override
            public void onError(Throwable throwable) {
                // A stale error is dropped. A current one ends the search and shows the failure
                // text in place of not-found.
                if (requestVersion != searchVersion) return;
                searching = false;
                updateSearchAction();
                showSearchFailure();
            }

            @Override
            public void onComplete() {
                if (requestVersion != searchVersion) return;
                searching = false;
                updateSearchAction();
                // Completing with no user is treated as not found: the list is cleared and the
                // not-found text is shown.
                if (exactUser == null) {
                    clearResults(true);
                    return;
                }
                // The row shows the public ID derived from the user's extension data, falling back
                // to the raw user ID. The raw ID stays as the item's key.
                String displayId = UserExUtil.publicUserID(exactUser.getEx(), exactUser.getUserID());
                vm.userInfo.setValue(new ArrayList<>(Collections.singleton(exactUser)));
                bindResults(new ArrayList<>(Collections.singleton(
                    new SearchContactActivity.SearchItem(exactUser.getUserID(), displayId,
                        exactUser.getNickname(), exactUser.getFaceURL()))));
            }
        };
        vm.queryUserForFriendSearch(keyword).subscribe(userSearchObserver);
    }

    /**
     * An empty or null list is shown as the not-found state, not as an empty result list.
     */
    private void bindResults(List<SearchContactActivity.SearchItem> results) {
        if (results == null || results.isEmpty()) {
            clearResults(true);
            return;
        }
        adapter.setItems(results);
        view.loadingState.setVisibility(View.GONE);
        view.emptyState.setVisibility(View.GONE);
        view.resultTitle.setVisibility(View.VISIBLE);
        view.notFind.setVisibility(View.GONE);
        view.recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * true shows the result title and the not-found text; false shows the initial empty-state
     * panel instead. Both hide the loading view and the list.
     */
    private void clearResults(boolean showEmpty) {
        if (adapter != null) adapter.setItems(new ArrayList<>());
        view.loadingState.setVisibility(View.GONE);
        view.emptyState.setVisibility(showEmpty ? View.GONE : View.VISIBLE);
        view.resultTitle.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
        view.notFind.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
        view.recyclerView.setVisibility(View.GONE);
    }

    private void showLoadingState() {
        view.emptyState.setVisibility(View.GONE);
        view.loadingState.setVisibility(View.VISIBLE);
        view.resultTitle.setVisibility(View.GONE);
        view.notFind.setVisibility(View.GONE);
        view.recyclerView.setVisibility(View.GONE);
    }

    private void showSearchFailure() {
        if (adapter != null) adapter.setItems(new ArrayList<>());
        view.emptyState.setVisibility(View.GONE);
        view.loadingState.setVisibility(View.GONE);
        view.resultTitle.setVisibility(View.GONE);
        // This replaces the not-found wording. restoreNotFoundText puts it back on the next edit
        // or submit.
        view.notFind.setText(io.openim.android.demo.R.string.add_friend_search_failed);
        view.notFind.setVisibility(View.VISIBLE);
        view.recyclerView.setVisibility(View.GONE);
    }

    private void restoreNotFoundText() {
        view.notFind.setText(vm.isPerson ? R.string.friend_search_not_available
            : R.string.not_find_group);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.input.getEditText().getWindowToken(), 0);
    }

    private void updateSearchAction() {
        boolean hasText = !TextUtils.isEmpty(view.input.getEditText().getText().toString().trim());
        View clear = view.input.findViewById(R.id.clearIv);
        // The clear icon uses the raw length and the button uses trimmed text. For example, input
        // of two spaces shows the clear icon while the search button stays disabled.
        clear.setVisibility(view.input.getEditText().length() > 0 ? View.VISIBLE : View.INVISIBLE);
        view.searchAction.setEnabled(hasText && !searching);
        view.searchAction.setText(
            searching ? io.openim.android.demo.R.string.add_friend_searching_action
                : io.openim.android.demo.R.string.search_action);
    }

    private void cancelPendingSearch() {
        // Disposing cuts off callbacks, so a cancelled request never touches the views. Resetting
        // searching re-enables the button for the next submit.
        if (userSearchObserver != null && !userSearchObserver.isDisposed()) {
            userSearchObserver.dispose();
        }
        userSearchObserver = null;
        searching = false;
    }

    @Override
    protected void onDestroy() {
        // A pending user query is disposed before the activity is torn down, so its callbacks
        // cannot reach destroyed views.
        cancelPendingSearch();
        super.onDestroy();
        removeCacheVM();
    }
}
