/*
 * Shows a full-screen pager of images and videos taken from PreviewMediaVM. It supports swipe-down
 * to dismiss, long-press save and edit actions, pinch zoom on videos, and an optional thumbnail
 * strip that pages in earlier media. onCreate captures a history generation and registers for
 * clear events, and mediaStillAvailable is re-checked at each entry point (resume, save, edit,
 * page load) to finish the activity once the sources are no longer visible. MediaPagerAdapter
 * builds PinchImageView pages and ExoPlayer-backed CachedVideoPage pages, and
 * PreviewInteractionTouchListener arbitrates each page's touches between VideoZoomController, tap
 * handlers, long-press and drag-to-dismiss. Save and send work runs on RxJava observers registered
 * with N, so clearing the activity's disposables cancels them together.
 */
package io.openim.android.ouiconversation.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.databinding.ActivityPreviewBinding;
import io.openim.android.ouiconversation.utils.ChatImageLoader;
import io.openim.android.ouiconversation.utils.MediaSaveManager;
import io.openim.android.ouiconversation.widget.ImageActionDialog;
import io.openim.android.ouiconversation.widget.VideoStreamCache;
import io.openim.android.ouicore.base.BasicActivity;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.diagnostics.MediaDiagnostics;
import io.openim.android.ouicore.im.HistoryClearManager;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.HasPermissions;
import io.openim.android.ouicore.utils.MediaFileUtil;
import io.openim.android.ouicore.utils.MediaPermissionCompat;
import io.openim.android.ouicore.vm.PreviewMediaVM;
import io.openim.android.ouicore.widget.AppNotice;
import io.openim.android.ouicore.widget.PinchImageView;
import io.openim.android.ouicore.widget.ProgressDialog;
import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PreviewMediaActivity extends BasicActivity<ActivityPreviewBinding> implements HistoryClearManager.Listener {
    /**
     * Bundle key for the current item index; initView prefers the value restored from it over
     * vm.currentIndex.
     */
    private static final String STATE_CURRENT_INDEX = "preview_current_index";
    /**
     * Downward drag distance in dp at which a released drag finishes the activity instead of
     * springing back; finishOrRestore converts it with Common.dp2px.
     */
    private static final float SWIPE_DISMISS_THRESHOLD_DP = 140f;
    /**
     * Used twice: as the delay before longPressRunnable fires, and as the minimum press duration
     * isMediaSaveLongPressReady demands, measured from the activity-level ACTION_DOWN.
     */
    private static final long MEDIA_SAVE_LONG_PRESS_DELAY_MS = 800L;
    private PreviewMediaVM vm;
    private MediaPagerAdapter mediaPagerAdapter;
    /**
     * Dot indicators, one per item, filled only when thumbnails are off; in that mode page and
     * item indexes coincide, so onPageSelected selects dots by page.
     */
    private final List<View> guideView = new ArrayList<>();
    /**
     * Set while a save or send progress dialog is up; downloadCurrentMedia and sendEditedImage
     * return early while it is true, and it is cleared on success, failure and in onDestroy.
     */
    private boolean saveInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configurePreviewSystemBars();
        viewBinding(ActivityPreviewBinding.inflate(getLayoutInflater()));
        mediaSavePermission = new HasPermissions(this, MediaPermissionCompat.mediaSavePermissions());
        // Shared PreviewMediaVM looked up through Easy; recycle deletes the same class with
        // Easy.delete.
        vm = Easy.find(PreviewMediaVM.class);
        // The generation is captured before the listener is added, so every later check compares
        // against the account state at the moment the preview opened.
        historyGeneration = HistoryClearManager.getInstance().captureAccountGeneration();
        HistoryClearManager.getInstance().addListener(this);
        // If the check fails here, mediaStillAvailable has already called finish and the pager is
        // never built.
        if (mediaStillAvailable()) initView(savedInstanceState);
    }

    /**
     * Returns whether the preview may keep showing media. On the first failure it tears down: it
     * sets historyInvalidated so later calls return false at once, drops the edited-image sender,
     * clears every disposable registered with N for this activity, releases all video players and
     * finishes. Once historyInvalidated is set, repeated calls skip this teardown.
     */
    private boolean mediaStillAvailable() {
        if (historyInvalidated || isFinishing() || isDestroyed()) return false;
        HistoryClearManager manager = HistoryClearManager.getInstance();
        // All three must hold: the captured generation is still current, accessAllowed is absent
        // or returns true, and sourcesVisible accepts the current list with shouldKeep as its
        // filter; a null vm skips the access test.
        boolean sourceVisible = manager.isAccountGenerationCurrent(historyGeneration)
                && (vm == null || vm.accessAllowed == null || vm.accessAllowed.getAsBoolean())
                && PreviewMediaVM.sourcesVisible(getMediaDataList(), manager::shouldKeep);
        if (sourceVisible) return true;
        historyInvalidated = true;
        if (vm != null) vm.editedImageSender = null;
        N.clearDispose(this);
        if (mediaPagerAdapter != null) mediaPagerAdapter.releaseAll();
        finish();
        return false;
    }

    @Override
    public void onHistoryClearsChanged(Set<String> affectedSources) {
        // affectedSources is not inspected; the whole list is re-checked on the UI thread because
        // the check may finish the activity and release players.
        runOnUiThread(this::mediaStillAvailable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // galleryResumed gates loadEarlierMedia and the chaining of further pages; onPause clears
        // it.
        galleryResumed = true;
        if (vm == null) return;
        mediaStillAvailable();
        // Page loading resumes only when the last load did not fail; after a failure it waits for
        // a tap on the status cell or page index.
        if (galleryError == null && vm.loadEarlier != null) {
            accessHandler.post(nextMediaPage);
        }
        // Removing before posting keeps repeated resumes from stacking several once-per-second
        // access loops.
        accessHandler.removeCallbacks(accessCheck);
        if (vm.accessAllowed != null) accessHandler.post(accessCheck);
    }

    private void configurePreviewSystemBars() {
        // Opaque black system bars behind the media viewer.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        // Passing 0 clears every flag set through this API, such as fullscreen or light-bar flags.
        getWindow().getDecorView().setSystemUiVisibility(0);
        // Keeps the soft keyboard hidden while the viewer is shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Both fields are written in dispatchTouchEvent, which sees every window touch before the
     * pager or any page view does.
     */
    private boolean mediaPressActive;
    private long mediaPressStartedAt;

    /**
     * Records press timing at activity level so it is known even when PinchImageView or PlayerView
     * consume the event. A second finger (ACTION_POINTER_DOWN) ends the press, so a pinch held for
     * a long time never counts as a long press.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mediaPressActive = true;
                mediaPressStartedAt = SystemClock.uptimeMillis();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
                mediaPressActive = false;
                break;
            default:
                break;
        }
        // Track the current single-finger press so long-press handlers can check how long it has lasted.
        return super.dispatchTouchEvent(event);
    }

    /**
     * True only while the single-finger press begun at the last ACTION_DOWN is still held and has
     * lasted 800 ms or more. Example: down at uptime 1000, runnable fires at 1800, so 1800 - 1000
     * = 800 passes. If the finger lifted at 1500, mediaPressActive is already false.
     */
    private boolean isMediaSaveLongPressReady() {
        return mediaPressActive && SystemClock.uptimeMillis() - mediaPressStartedAt >= MEDIA_SAVE_LONG_PRESS_DELAY_MS;
    }

    /**
     * Builds the pager from the VM list: it clamps the start index, creates the adapter, moves to
     * the start page, builds dots or thumbnails, and sets page text, download button and caption
     * rows. It then listens for page changes. When there is nothing to show yet it only sets a
     * status text; loadEarlierMedia calls initView(null) again once data arrives.
     */
    private void initView(Bundle savedInstanceState) {
        if (vm != null && vm.showThumbnails) {
            // Keep pager direction independent of the app locale.
            view.pager.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        view.close.setOnClickListener(this::toBack);
        List<PreviewMediaVM.MediaData> mediaDataList = getMediaDataList();
        // While vm.pendingMediaKey is set the pager is not built; loadEarlierMedia builds it once
        // the key is cleared or no more pages remain.
        if (mediaDataList.isEmpty() || (vm != null && vm.pendingMediaKey != null)) {
            view.pageIndex.setVisibility(View.VISIBLE);
            // The status text is one of two fixed labels, chosen by whether a loadEarlier source
            // exists.
            view.pageIndex.setText(vm != null && vm.loadEarlier != null ? "\u52a0\u8f7d\u4e2d" : "\u6682\u65e0\u56fe\u7247\u6216\u89c6\u9891");
            return;
        }
        // vm is non-null from here, since a null vm makes getMediaDataList return an empty list
        // and the method return above.
        int savedIndex = savedInstanceState == null ? vm.currentIndex : savedInstanceState.getInt(STATE_CURRENT_INDEX, vm.currentIndex);
        // Clamps into the list: a saved index of 7 with 5 items becomes 4, and a negative value
        // becomes 0.
        vm.currentIndex = Math.max(0, Math.min(savedIndex, mediaDataList.size() - 1));
        mediaPagerAdapter = new MediaPagerAdapter(mediaDataList, vm.currentIndex, vm.showThumbnails);
        view.pager.setAdapter(mediaPagerAdapter);
        // Item-to-page conversion; in thumbnail mode the order is reversed, so with 5 items item 0
        // sits on page 4. The jump is not animated.
        view.pager.setCurrentItem(mediaPagerAdapter.pageForItem(vm.currentIndex), false);
        addGuideView(mediaDataList, vm.currentIndex);
        updatePageIndicator(vm.currentIndex, mediaDataList.size());
        updateDownloadVisibility(getCurrentMediaData());
        updateMediaMeta(getCurrentMediaData());
        view.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Converts the page back to an item; in thumbnail mode page 0 is the last item.
                final int itemIndex = mediaPagerAdapter.itemForPage(position);
                // itemChanged stops a re-selection of the same item from pausing and restarting
                // its video. This happens after earlier media is appended and the pager is
                // re-pinned to a new page number for the same item.
                boolean itemChanged = vm.currentIndex != itemIndex;
                vm.currentIndex = itemIndex;
                updateDownloadVisibility(getCurrentMediaData());
                updatePageIndicator(itemIndex, mediaDataList.size());
                updateMediaMeta(getCurrentMediaData());
                if (itemChanged) mediaPagerAdapter.play(itemIndex);
                if (thumbnailAdapter != null) {
                    // Full rebind moves the selection highlight, and the offset centres a 64dp
                    // cell: width 1080 px with 64dp = 192 px gives (1080 - 192) / 2 = 444.
                    thumbnailAdapter.notifyDataSetChanged();
                    ((LinearLayoutManager) thumbnailList.getLayoutManager())
                            .scrollToPositionWithOffset(itemIndex, Math.max(0, (thumbnailList.getWidth() - Common.dp2px(64f)) / 2));
                }
                // guideView is empty in thumbnail mode, so this loop only runs for dots, where
                // page equals item.
                for (int i = 0; i < guideView.size(); i++) guideView.get(i).setSelected(i == position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Any non-idle state counts as scrolling; a gallery page that arrived mid-swipe is
                // parked in deferredGalleryPage and run here once the pager settles, so the
                // adapter is not changed during a swipe.
                pagerScrolling = state != ViewPager.SCROLL_STATE_IDLE;
                if (!pagerScrolling && deferredGalleryPage != null) {
                    Runnable task = deferredGalleryPage;
                    deferredGalleryPage = null;
                    task.run();
                }
            }
        });
        view.download.setOnClickListener(v -> downloadCurrentMedia());
        view.close.setOnClickListener(this::toBack);
    }

    /**
     * Returns silently when the media is no longer available, has no URL, or another save is
     * running. Otherwise it requests the media-save permissions and saves the item captured at tap
     * time, so paging during the permission prompt does not change what is saved.
     */
    public void downloadCurrentMedia() {
        if (!mediaStillAvailable()) return;
        PreviewMediaVM.MediaData currentMedia = getCurrentMediaData();
        if (currentMedia == null || TextUtils.isEmpty(currentMedia.mediaUrl) || saveInProgress) return;
        mediaSavePermission.safeGo(() -> saveCurrentMedia(currentMedia));
    }

    /**
     * Public entry to the same save/edit prompt the long-press opens.
     */
    public void showSaveCurrentMediaConfirm() {
        promptSaveCurrentMedia();
    }

    /**
     * Videos and animated images get a single save action. Still images also get an edit action
     * that launches ImageEditorActivity, telling it whether an edited-image sender exists.
     */
    private void promptSaveCurrentMedia() {
        if (!mediaStillAvailable()) return;
        PreviewMediaVM.MediaData currentMedia = getCurrentMediaData();
        if (currentMedia == null || TextUtils.isEmpty(currentMedia.mediaUrl)) return;
        if (currentMedia.isVideo || ImageEditorActivity.isAnimatedSource(currentMedia.mediaUrl)) {
            ImageActionDialog.show(this, R.string.preview_image_actions,
                    R.string.preview_media_actions_hint, R.string.preview_save_to_phone,
                    this::downloadCurrentMedia, null, null);
        } else {
            ImageActionDialog.show(this, R.string.preview_image_actions,
                    R.string.preview_image_actions_hint, R.string.preview_edit_image,
                    () -> imageEditorLauncher.launch(ImageEditorActivity.createPreviewIntent(this,
                            currentMedia.mediaUrl, vm != null && vm.editedImageSender != null)),
                    R.string.preview_save_to_phone, this::downloadCurrentMedia);
        }
    }

    /**
     * Registered in a field initializer so registration happens before the activity starts, as
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<Intent> imageEditorLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onImageEdited);

    /**
     * Ignores cancelled results, results without data and an empty output path; the media check
     * runs first so nothing is saved after the history was cleared.
     */
    private void onImageEdited(ActivityResult result) {
        if (!mediaStillAvailable()) return;
        if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
        Intent data = result.getData();
        String output = data.getStringExtra(ImageEditorActivity.EXTRA_OUTPUT_PATH);
        // ACTION_SEND sends the edited file; any other value, including the default ACTION_SAVE
        // when the extra is missing, saves it.
        int action = data.getIntExtra(ImageEditorActivity.EXTRA_RESULT_ACTION, ImageEditorActivity.ACTION_SAVE);
        if (TextUtils.isEmpty(output)) return;
        if (action == ImageEditorActivity.ACTION_SEND) {
            sendEditedImage(output);
            return;
        }
        // A throwaway MediaData keyed by the current time makes the edited file, not the current
        // pager item, the thing saved; isVideo false routes it to the IMAGE save type.
        PreviewMediaVM.MediaData editedMedia = new PreviewMediaVM.MediaData("edited-" + System.currentTimeMillis());
        editedMedia.mediaUrl = output;
        editedMedia.isVideo = false;
        mediaSavePermission.safeGo(() -> saveCurrentMedia(editedMedia));
    }

    /** Prepare the edited image and hand it to the edited-image sender. */
    private void sendEditedImage(String source) {
        if (!mediaStillAvailable()) return;
        // Needs a sender on the VM; sharing saveInProgress with saving keeps a send and a save
        // from running at once.
        if (vm == null || vm.editedImageSender == null || saveInProgress) return;
        saveInProgress = true;
        showSaveDialog();
        saveDialog.setInfo(getString(R.string.image_editor_sending));
        // prepareImageForSend runs on the IO side of N.IOMain; an empty result falls back to
        // sending the original edited file.
        DisposableObserver<String> editedSaveDisposable = Observable.fromCallable(() -> {
                    String prepared = MediaFileUtil.prepareImageForSend(source);
                    return TextUtils.isEmpty(prepared) ? source : prepared;
                })
                .compose(N.IOMain())
                .subscribeWith(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String prepared) {
                        // fromCallable emits once. Availability is re-checked after preparation
                        // because the history may have been cleared while it ran; the sender is
                        // then used and the preview closed.
                        saveInProgress = false;
                        releaseSaveDialog();
                        if (mediaStillAvailable() && vm != null && vm.editedImageSender != null) {
                            // Hand the prepared file to the sender and close the preview.
                            vm.editedImageSender.send(prepared);
                            finish();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // finally guarantees the observer is disposed and unregistered from N even
                        // if showing the toast throws.
                        try {
                            saveInProgress = false;
                            releaseSaveDialog();
                            showSaveToast(io.openim.android.ouicore.R.string.send_failed);
                        } finally {
                            dispose();
                            N.removeDispose(PreviewMediaActivity.this, this);
                        }
                    }

                    @Override
                    public void onComplete() {
                        // The success path unregisters here, after onNext has already handled the
                        // result.
                        dispose();
                        N.removeDispose(PreviewMediaActivity.this, this);
                    }
                });
        // Registering with N lets N.clearDispose in mediaStillAvailable or recycle cancel a
        // preparation that is still running.
        N.addDispose(this, editedSaveDisposable);
    }

    /**
     * Shown only for more than one item, and hidden when the thumbnail strip is shown with a page
     * loader active; for example, 1 item hides it and 3 dot-mode items show it.
     */
    private void updatePageIndicator(int index, int count) {
        if (count > 1 && (!vm.showThumbnails || vm.loadEarlier == null)) {
            view.pageIndex.setVisibility(View.VISIBLE);
            view.pageIndex.setText(getString(io.openim.android.ouicore.R.string.format_page_indicator,
                    vm.ordinal(index, count), count));
        } else {
            view.pageIndex.setVisibility(View.GONE);
        }
    }

    /**
     * Each row is hidden when its text is empty, and the container is hidden when both are empty
     * or there is no current media.
     */
    private void updateMediaMeta(PreviewMediaVM.MediaData currentMedia) {
        if (currentMedia == null) {
            view.mediaMetaContainer.setVisibility(View.GONE);
            return;
        }
        boolean hasDate = !TextUtils.isEmpty(currentMedia.dateLabel);
        boolean hasCaption = !TextUtils.isEmpty(currentMedia.caption);
        if (hasDate) {
            view.mediaMetaDate.setText(currentMedia.dateLabel);
            view.mediaMetaDate.setVisibility(View.VISIBLE);
        } else {
            view.mediaMetaDate.setVisibility(View.GONE);
        }
        if (hasCaption) {
            view.mediaMetaCaption.setText(currentMedia.caption);
            view.mediaMetaCaption.setVisibility(View.VISIBLE);
        } else {
            view.mediaMetaCaption.setVisibility(View.GONE);
        }
        view.mediaMetaContainer
                .setVisibility(hasDate || hasCaption ? View.VISIBLE : View.GONE);
    }

    /**
     * Never returns null. A non-empty VM list is returned as the same object, shared with callers.
     * Otherwise a fresh one-element list wraps vm.mediaData, or a new empty list is returned.
     */
    private List<PreviewMediaVM.MediaData> getMediaDataList() {
        if (vm == null) return new ArrayList<>();
        if (vm.mediaDataList != null && !vm.mediaDataList.isEmpty()) {
            return vm.mediaDataList;
        }
        if (vm.mediaData != null) {
            return new ArrayList<>(Collections.singletonList(vm.mediaData));
        }
        return new ArrayList<>();
    }

    /**
     * Re-clamps vm.currentIndex against the current size; returns null only for an empty list.
     */
    private PreviewMediaVM.MediaData getCurrentMediaData() {
        List<PreviewMediaVM.MediaData> mediaDataList = getMediaDataList();
        if (mediaDataList.isEmpty()) return null;
        int index = Math.max(0, Math.min(vm.currentIndex, mediaDataList.size() - 1));
        return mediaDataList.get(index);
    }

    /**
     * Text and alpha are reset on each call, overriding any fade applyOverlayDragState left
     * behind.
     */
    private void updateDownloadVisibility(PreviewMediaVM.MediaData currentMedia) {
        boolean canDownload = currentMedia != null && !TextUtils.isEmpty(currentMedia.mediaUrl);
        view.download.setText(R.string.preview_save_to_phone);
        view.download.setAlpha(1f);
        view.download.setVisibility(canDownload ? View.VISIBLE : View.GONE);
    }

    /**
     * Moves overlays by 28% of the drag: a 400 px drag shifts them 112 px. They also take the
     * media's alpha.
     */
    private void applyOverlayDragState(float translateY, float alpha) {
        // Parent overlays translate with a weighted offset instead of inheriting the full gesture.
        float weightedTranslate = translateY * 0.28f;
        view.close.setTranslationY(weightedTranslate);
        view.pageIndex.setTranslationY(weightedTranslate);
        view.download.setTranslationY(weightedTranslate);
        view.mediaMetaContainer.setTranslationY(weightedTranslate);
        view.guide.setTranslationY(weightedTranslate);

        view.close.setAlpha(alpha);
        view.pageIndex.setAlpha(alpha);
        view.download.setAlpha(alpha);
        view.mediaMetaContainer.setAlpha(alpha);
        view.guide.setAlpha(alpha);
    }

    private void restoreOverlayState() {
        restoreOverlayView(view.close);
        restoreOverlayView(view.pageIndex);
        restoreOverlayView(view.download);
        restoreOverlayView(view.mediaMetaContainer);
        restoreOverlayView(view.guide);
    }

    /**
     * 180 ms matches the spring-back of the media and mask in finishOrRestore.
     */
    private void restoreOverlayView(View overlayView) {
        overlayView.animate().translationY(0f).alpha(1f).setDuration(180L).start();
    }

    /**
     * The trimmed URL decides the argument slot: an http or https URL goes as the remote URL with
     * an empty local path, and anything else goes as a local path with an empty URL.
     * MediaSaveManager emits progress events and then a complete event carrying the result
     * directory.
     */
    private void saveCurrentMedia(PreviewMediaVM.MediaData currentMedia) {
        if (!mediaStillAvailable()) return;
        String mediaUrl = currentMedia.mediaUrl.trim();
        saveInProgress = true;
        showSaveDialog();
        boolean remote = mediaUrl.startsWith("https://") || mediaUrl.startsWith("http://");
        DisposableObserver<MediaSaveManager.Event> mediaSaveDisposable = MediaSaveManager
                .save(this, currentMedia.isVideo ? MediaSaveManager.Type.VIDEO : MediaSaveManager.Type.IMAGE,
                        remote ? "" : mediaUrl, remote ? mediaUrl : "", null, null)
                .compose(N.IOMain())
                .subscribeWith(new DisposableObserver<MediaSaveManager.Event>() {
                    @Override
                    public void onNext(MediaSaveManager.Event event) {
                        // The complete event closes the dialog and shows the target directory;
                        // every other event updates the percentage text.
                        if (event.isComplete()) finishSave(event.result);
                        else updateSaveProgress(event.progress);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        try {
                            failSave();
                        } finally {
                            dispose();
                            N.removeDispose(PreviewMediaActivity.this, this);
                        }
                    }

                    @Override
                    public void onComplete() {
                        dispose();
                        N.removeDispose(PreviewMediaActivity.this, this);
                    }
                });
        // Registering with N lets teardown cancel an unfinished save.
        N.addDispose(this, mediaSaveDisposable);
    }

    /**
     * Creates a new dialog on each call and overwrites saveDialog; callers set saveInProgress
     * first so normally only one is open.
     */
    private void showSaveDialog() {
        saveDialog = new ProgressDialog(this);
        saveDialog.setInfo(getString(R.string.media_saving));
        saveDialog.setCanceledOnTouchOutside(false);
        saveDialog.show();
    }

    /**
     * Progress arriving after releaseSaveDialog nulled the field is ignored.
     */
    private void updateSaveProgress(int progress) {
        if (saveDialog != null && saveDialog.isShowing()) {
            saveDialog.setInfo(getString(R.string.media_saving_progress, progress));
        }
    }

    private void finishSave(MediaSaveManager.Result result) {
        saveInProgress = false;
        releaseSaveDialog();
        AppNotice.makeText(this, getString(R.string.preview_saved_to_phone, result.directory), 0).show();
    }

    private void failSave() {
        saveInProgress = false;
        releaseSaveDialog();
        showSaveToast(io.openim.android.ouicore.R.string.save_failure);
    }

    private void showSaveToast(int messageRes) {
        AppNotice.makeText(this, getString(messageRes), 0).show();
    }

    /**
     * Nulling the field makes late progress events and repeated releases no-ops.
     */
    private void releaseSaveDialog() {
        if (saveDialog != null && saveDialog.isShowing()) {
            saveDialog.dismiss();
        }
        saveDialog = null;
    }

    /**
     * Two modes. Thumbnail mode enlarges the guide strip to 76dp full width, lifts the pager
     * bottom by 96dp and the download button by 110dp, and fills the strip with a horizontal
     * RecyclerView. Otherwise it adds one selector dot per item.
     */
    private void addGuideView(List<PreviewMediaVM.MediaData> mediaDataList, int selectedIndex) {
        guideView.clear();
        view.guide.removeAllViews();
        if (vm.showThumbnails) {
            view.guide.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams guideParams = view.guide.getLayoutParams();
            guideParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            guideParams.height = Common.dp2px(76f);
            view.guide.setLayoutParams(guideParams);
            RelativeLayout.LayoutParams pagerParams =
                    (RelativeLayout.LayoutParams) view.pager.getLayoutParams();
            pagerParams.bottomMargin = Common.dp2px(96f);
            view.pager.setLayoutParams(pagerParams);
            RelativeLayout.LayoutParams downloadParams =
                    (RelativeLayout.LayoutParams) view.download.getLayoutParams();
            downloadParams.bottomMargin = Common.dp2px(110f);
            view.download.setLayoutParams(downloadParams);
            thumbnailList = new RecyclerView(this);
            thumbnailList.setLayoutDirection(view.pager.getLayoutDirection());
            // reverseLayout puts position 0 at the right edge, so the last item is leftmost,
            // matching the reversed pager where page 0 is the last item.
            thumbnailList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, true));
            thumbnailAdapter = new RecyclerView.Adapter<ThumbnailHolder>() {
                @Override
                public int getItemCount() {
                    // One extra trailing cell exists while a page loader is set; it acts as the
                    // loading/retry status cell and, with the reversed layout, sits at the far
                    // left.
                    return getMediaDataList().size() + (vm.loadEarlier == null ? 0 : 1);
                }

                @NonNull
                @Override
                public ThumbnailHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    FrameLayout cell = new FrameLayout(parent.getContext());
                    cell.setLayoutParams(new RecyclerView.LayoutParams(Common.dp2px(68f), Common.dp2px(68f)));
                    ImageView image = new ImageView(parent.getContext());
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    TextView play = new TextView(parent.getContext());
                    play.setTextColor(Color.WHITE);
                    play.setGravity(Gravity.CENTER);
                    cell.addView(play, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    return new ThumbnailHolder(cell, image, play);
                }

                @Override
                public void onBindViewHolder(@NonNull ThumbnailHolder holder, int position) {
                    List<PreviewMediaVM.MediaData> data = getMediaDataList();
                    // Holders are recycled, so the previous Glide request is cleared before
                    // binding.
                    Glide.with(holder.image).clear(holder.image);
                    holder.itemView.setPadding(4, 4, 4, 4);
                    // position < data.size() keeps the status cell from ever being highlighted.
                    boolean selected = position < data.size() && position == vm.currentIndex;
                    holder.itemView.setSelected(selected);
                    holder.itemView.setBackgroundColor(selected ? 0xFF448AFF : 0xFF222222);
                    // Status cell: its label switches on galleryError, and a tap calls
                    // loadEarlierMedia, which returns early if a load is already running.
                    if (position == data.size()) {
                        holder.itemView.setContentDescription(null);
                        holder.label.setText(galleryError == null ? "\u52a0\u8f7d\u4e2d" :
                                "\u70b9\u51fb\u91cd\u8bd5");
                        holder.itemView.setOnClickListener(v -> loadEarlierMedia());
                        return;
                    }
                    PreviewMediaVM.MediaData item = data.get(position);
                    // Thumbnails are decoded at 180x180 rather than full size.
                    Glide.with(holder.image).load(item.thumbnail).override(180, 180).centerCrop().into(holder.image);
                    holder.label.setText(item.isVideo ? "▶" : "");
                    holder.itemView.setContentDescription((item.isVideo ? "视频" : "图片") + " "
                            + vm.ordinal(position, data.size()));
                    holder.itemView.setOnClickListener(v -> {
                        // The position is read at click time; the range check rejects NO_POSITION
                        // (-1) and the status cell.
                        int adapterPosition = holder.getBindingAdapterPosition();
                        if (adapterPosition < 0 || adapterPosition >= getMediaDataList().size()) return;
                        view.pager.setCurrentItem(mediaPagerAdapter.pageForItem(adapterPosition), false);
                    });
                }
            };
            thumbnailList.setAdapter(thumbnailAdapter);
            view.guide.addView(thumbnailList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            thumbnailList.scrollToPosition(selectedIndex);
            return;
        }
        // A single item shows no dots.
        view.guide.setVisibility(mediaDataList.size() > 1 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < mediaDataList.size(); i++) {
            View dot = new View(this);
            dot.setBackgroundResource(io.openim.android.ouicore.R.drawable.selector_guide_bg);
            dot.setSelected(i == selectedIndex);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelSize(io.openim.android.ouicore.R.dimen.gudieview_width),
                    getResources().getDimensionPixelSize(io.openim.android.ouicore.R.dimen.gudieview_heigh));
            // Every dot after the first gets a 10 px left gap.
            params.setMargins(i == 0 ? 0 : 10, 0, 0, 0);
            view.guide.addView(dot, params);
            guideView.add(dot);
        }
    }

    /**
     * Keeps the image and label views made in onCreateViewHolder so binding needs no lookups.
     */
    private static final class ThumbnailHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView label;

        ThumbnailHolder(@NonNull FrameLayout itemView, ImageView image, TextView label) {
            super(itemView);
            this.image = image;
            this.label = label;
        }
    }

    private HasPermissions mediaSavePermission;
    private ProgressDialog saveDialog;
    private long historyGeneration;
    private boolean historyInvalidated;
    private boolean galleryResumed;
    private boolean loadingEarlier;
    private boolean pagerScrolling;
    private Runnable deferredGalleryPage;
    private RecyclerView thumbnailList;
    private RecyclerView.Adapter<ThumbnailHolder> thumbnailAdapter;
    private String galleryError;

    /**
     * Asked on ACTION_DOWN and again before a drag starts; false hands the gesture back to the
     * pager or the page view.
     */
    private interface SwipeDismissEligibility {
        boolean canStartDismiss();
    }

    /**
     * Per-page touch arbiter. onTouch gives the zoom controller first claim, then the gesture
     * detector for single and double taps, then a state machine for long-press and downward
     * drag-to-dismiss. requestDisallowInterceptTouchEvent keeps the ViewPager from taking the
     * gesture while a dismissal or pinch may be under way.
     */
    private static class PreviewInteractionTouchListener implements View.OnTouchListener {
        private final PreviewMediaActivity activity;
        private final View targetView;
        private final SwipeDismissEligibility eligibility;
        private final Runnable longPressRunnable;
        private final Runnable singleTapHandler;
        private final Runnable doubleTapHandler;
        private final int touchSlop;
        private final GestureDetector gestureDetector;
        private final VideoZoomController videoZoomController;
        private boolean dragging;
        private boolean longPressTriggered;
        private boolean dismissCandidate;
        private boolean doubleTapTriggered;
        private boolean multiTouchGesture;
        private float downX;
        private float downY;

        PreviewInteractionTouchListener(PreviewMediaActivity activity, View targetView,
                                        SwipeDismissEligibility eligibility,
                                        Runnable singleTapHandler,
                                        Runnable doubleTapHandler,
                                        VideoZoomController videoZoomController) {
            this.activity = activity;
            this.targetView = targetView;
            this.eligibility = eligibility;
            this.singleTapHandler = singleTapHandler;
            this.doubleTapHandler = doubleTapHandler;
            this.videoZoomController = videoZoomController;
            this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
            // Posted 800 ms after down and cancelled by movement past slop, a second finger, a
            // drag or a lift. It still re-checks isMediaSaveLongPressReady, whose activity-level
            // tracking also sees fingers on other views.
            this.longPressRunnable = () -> {
                if (dragging) return;
                if (multiTouchGesture || !activity.isMediaSaveLongPressReady()) return;
                longPressTriggered = true;
                activity.promptSaveCurrentMedia();
            };
            this.gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // Fires only after the double-tap timeout, so the first tap of a double tap
                    // does not toggle controls; image pages pass null handlers, so both callbacks
                    // return false there.
                    if (singleTapHandler == null || dragging || multiTouchGesture) return false;
                    singleTapHandler.run();
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (doubleTapHandler == null || dragging) return false;
                    doubleTapTriggered = true;
                    doubleTapHandler.run();
                    return true;
                }

                // Claiming the down lets the detector keep tracking the sequence for taps.
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }
            });
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Once the zoom controller consumes an event (zoomed, panning or pinching), long-press
            // and dismissal are dropped and the parent stays blocked until the finger lifts.
            if (videoZoomController != null && videoZoomController.onTouchEvent(event)) {
                cancelLongPress();
                dragging = false;
                dismissCandidate = false;
                multiTouchGesture = event.getPointerCount() > 1;
                requestParentIntercept(v, true);
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    requestParentIntercept(v, false);
                }
                return true;
            }
            // Short-circuits only after a double tap; any other event the detector saw still falls
            // through to the state machine.
            if (gestureDetector.onTouchEvent(event) && doubleTapTriggered) {
                cancelLongPress();
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    doubleTapTriggered = false;
                    requestParentIntercept(v, false);
                }
                return true;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    dragging = false;
                    longPressTriggered = false;
                    doubleTapTriggered = false;
                    multiTouchGesture = false;
                    // Eligibility is checked at down; if dismissal is possible the parent is
                    // blocked at once, so the pager cannot claim the start of a vertical drag. The
                    // long-press is scheduled on every down.
                    dismissCandidate = eligibility == null || eligibility.canStartDismiss();
                    if (dismissCandidate) requestParentIntercept(v, true);
                    cancelLongPress();
                    targetView.postDelayed(longPressRunnable, MEDIA_SAVE_LONG_PRESS_DELAY_MS);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float deltaX = event.getRawX() - downX;
                    float deltaY = event.getRawY() - downY;
                    // Moving past slop cancels the long press, but the dismissal decision below
                    // continues.
                    if (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
                        cancelLongPress();
                    }
                    if (multiTouchGesture) break;
                    if (!dragging) {
                        boolean canDismiss = eligibility == null || eligibility.canStartDismiss();
                        // After a long press, or when dismissal is not allowed, the gesture is
                        // released to the parent.
                        if (longPressTriggered || !dismissCandidate || !canDismiss) {
                            dismissCandidate = false;
                            requestParentIntercept(v, false);
                            break;
                        }
                        if (Math.abs(deltaX) < touchSlop && Math.abs(deltaY) < touchSlop) {
                            break;
                        }
                        // Only downward, mostly vertical motion continues: a delta of (30, 50)
                        // proceeds, while (60, 50) or (0, -40) returns the gesture to the pager.
                        if (deltaY <= 0 || Math.abs(deltaX) > Math.abs(deltaY)) {
                            dismissCandidate = false;
                            requestParentIntercept(v, false);
                            break;
                        }
                        // Besides slop, the finger must travel 12dp down before the drag starts.
                        if (Math.abs(deltaY) < Common.dp2px(12f)) break;
                        dragging = true;
                        cancelLongPress();
                        requestParentIntercept(v, true);
                    }
                    // Once dragging, every move repositions the page and the event is consumed.
                    applyDragState(deltaY);
                    return true;
                case MotionEvent.ACTION_POINTER_DOWN:
                    multiTouchGesture = true;
                    dismissCandidate = false;
                    cancelLongPress();
                    requestParentIntercept(v, true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    cancelLongPress();
                    requestParentIntercept(v, false);
                    // A finished drag either dismisses or springs back; an up that ends a
                    // triggered long press is consumed so it is not also handled as a click.
                    if (dragging) {
                        finishOrRestore();
                        dragging = false;
                        return true;
                    }
                    if (longPressTriggered) {
                        longPressTriggered = false;
                        return true;
                    }
                    break;
            }
            // Video pages return true so their listener keeps receiving the stream; image pages
            // return false so PinchImageView's own touch handling and click still run.
            return videoZoomController != null;
        }

        private void cancelLongPress() {
            targetView.removeCallbacks(longPressRunnable);
        }

        private void requestParentIntercept(View v, boolean disallowIntercept) {
            if (v.getParent() != null) {
                v.getParent().requestDisallowInterceptTouchEvent(disallowIntercept);
            }
        }

        /**
         * Progress is measured against 80% of the view height. Example with height 2000: threshold
         * 1600, and a 400 px drag gives progress 0.25, media alpha 0.8875 and mask alpha 0.7125.
         * Media alpha bottoms out at 0.55, and the mask reaches 0 at progress of about 0.87.
         * Math.max(1f, ...) avoids dividing by zero before layout.
         */
        private void applyDragState(float deltaY) {
            float translateY = Math.max(0f, deltaY);
            targetView.setTranslationY(translateY);
            float progress = Math.min(1f, translateY / Math.max(1f, targetView.getHeight() * 0.8f));
            float mediaAlpha = Math.max(0.55f, 1f - progress * 0.45f);
            targetView.setAlpha(mediaAlpha);
            float maskAlpha = Math.max(0f, 1f - progress * 1.15f);
            activity.view.backgroundMask.setAlpha(maskAlpha);
            activity.applyOverlayDragState(translateY, mediaAlpha);
        }

        /**
         * At density 3 the threshold is 420 px. Finishing disables the exit animation; otherwise
         * media, mask and overlays animate back over 180 ms.
         */
        private void finishOrRestore() {
            float dismissThreshold = Common.dp2px(SWIPE_DISMISS_THRESHOLD_DP);
            if (targetView.getTranslationY() >= dismissThreshold) {
                activity.finish();
                activity.overridePendingTransition(0, 0);
                return;
            }
            targetView.animate()
                    .translationY(0)
                    .alpha(1f)
                    .setDuration(180L)
                    .start();
            activity.view.backgroundMask.animate()
                    .alpha(1f)
                    .setDuration(180L)
                    .start();
            activity.restoreOverlayState();
        }
    }

    /**
     * Pinch zoom and pan for a video page. It scales the video surface and poster together around
     * their top-left corner, clamps scale to 1..4, and clamps translation so the scaled content
     * still covers the view. Near scale 1 it animates back to identity.
     */
    private static class VideoZoomController {
        private static final float MIN_SCALE = 1f;
        private static final float MAX_SCALE = 4f;
        /**
         * Scale at or below which a finished pinch snaps back to 1.
         */
        private static final float RESET_SCALE_THRESHOLD = 1.06f;
        private static final float SCALE_SMOOTHING = 0.45f;
        private static final float ZOOM_IN_SENSITIVITY = 1.08f;
        private static final float ZOOM_OUT_SENSITIVITY = 1.12f;

        private final View surfaceView;
        private final View posterView;
        private final int touchSlop;
        private float scale = 1f;
        private float gestureStartScale = 1f;
        private float targetScale = 1f;
        private float translationX;
        private float translationY;
        private float lastX;
        private float lastY;
        private float gestureStartSpan;
        private boolean scaling;
        private boolean dragging;
        private float smoothedFocusX;
        private float smoothedFocusY;
        private ValueAnimator resetAnimator;

        VideoZoomController(PreviewMediaActivity activity, View surfaceView, View posterView) {
            this.surfaceView = surfaceView;
            this.posterView = posterView;
            this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        }

        /**
         * The return value says whether the zoom controller takes the event: one finger only while
         * zoomed, two fingers always.
         */
        boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    cancelResetAnimation();
                    lastX = event.getX();
                    lastY = event.getY();
                    dragging = false;
                    return isZoomed();
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (event.getPointerCount() < 2) return isZoomed();
                    beginScaleGesture(event);
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (event.getPointerCount() >= 2) {
                        updateScale(event);
                        return true;
                    }
                    if (!isZoomed()) return false;
                    float x = event.getX();
                    float y = event.getY();
                    float dx = x - lastX;
                    float dy = y - lastY;
                    // Panning starts only past slop, and once started every move pans.
                    if (dragging || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                        dragging = true;
                        translationX += dx;
                        translationY += dy;
                        constrainTranslation();
                        applyTransform();
                    }
                    lastX = x;
                    lastY = y;
                    return true;
                case MotionEvent.ACTION_POINTER_UP:
                    // The pointer count still includes the finger being lifted, hence minus one.
                    // Tracking continues from the other finger (index 1 if index 0 lifted), so the
                    // next move does not jump.
                    int remainingPointers = event.getPointerCount() - 1;
                    if (remainingPointers < 2) finishScaleGesture();
                    int continuePointerIndex = event.getActionIndex() == 0 && event.getPointerCount() > 1 ? 1 : 0;
                    lastX = event.getX(continuePointerIndex);
                    lastY = event.getY(continuePointerIndex);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // consumed is read before finishScaleGesture clears scaling.
                    boolean consumed = scaling || dragging || isZoomed();
                    finishScaleGesture();
                    dragging = false;
                    return consumed;
                default:
                    return scaling || dragging || isZoomed();
            }
        }

        /**
         * Example: start span 200 px at scale 1, now 300 px, gives a ratio of 1.5. pow(1.5, 1.08)
         * is about 1.549 as the target, and smoothing moves only 45% of the way, so the scale
         * becomes 1.247. A ratio floor of 0.01 keeps pow defined.
         */
        private void updateScale(MotionEvent event) {
            float span = pointerSpan(event);
            if (span <= 0) return;
            if (!scaling || gestureStartSpan <= 0) {
                beginScaleGesture(event);
                return;
            }
            // Scale follows the finger-distance ratio, with separate sensitivities for pinch-in and pinch-out.
            float ratio = span / gestureStartSpan;
            float sensitivity = ratio >= 1f ? ZOOM_IN_SENSITIVITY : ZOOM_OUT_SENSITIVITY;
            targetScale = gestureStartScale * (float) Math.pow(Math.max(0.01f, ratio), sensitivity);
            targetScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, targetScale));
            // Move only part of the way toward the target scale on each sample.
            float nextScale = scale + (targetScale - scale) * SCALE_SMOOTHING;
            nextScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, nextScale));
            float scaleDelta = nextScale / scale;
            scale = nextScale;

            float focusX = (event.getX(0) + event.getX(1)) * 0.5f;
            float focusY = (event.getY(0) + event.getY(1)) * 0.5f;
            smoothedFocusX += (focusX - smoothedFocusX) * SCALE_SMOOTHING;
            smoothedFocusY += (focusY - smoothedFocusY) * SCALE_SMOOTHING;
            // Keeps the content under the smoothed focus fixed with a top-left pivot: focus 500,
            // translation 0 and a scale step of 1.25 give 500 - 500 * 1.25 = -125.
            translationX = smoothedFocusX - (smoothedFocusX - translationX) * scaleDelta;
            translationY = smoothedFocusY - (smoothedFocusY - translationY) * scaleDelta;
            constrainTranslation();
            applyTransform();
        }

        /**
         * Restarts the ratio baseline from the current scale and focus; a zero span (fingers
         * together) leaves scaling false, so updateScale restarts on the next sample.
         */
        private void beginScaleGesture(MotionEvent event) {
            cancelResetAnimation();
            gestureStartSpan = pointerSpan(event);
            gestureStartScale = scale;
            targetScale = scale;
            smoothedFocusX = (event.getX(0) + event.getX(1)) * 0.5f;
            smoothedFocusY = (event.getY(0) + event.getY(1)) * 0.5f;
            scaling = gestureStartSpan > 0;
        }

        private void finishScaleGesture() {
            if (!scaling) return;
            scaling = false;
            gestureStartSpan = 0f;
            // Snap back to the unzoomed state when the gesture ends near scale 1.
            if (targetScale <= RESET_SCALE_THRESHOLD || scale <= RESET_SCALE_THRESHOLD) {
                animateResetTransform();
            }
        }

        private float pointerSpan(MotionEvent event) {
            if (event.getPointerCount() < 2) return 0f;
            return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        }

        /**
         * With a top-left pivot, translation must lie between size*(1 - scale) and 0: width 1000
         * at scale 2 allows -1000..0. Before layout or at scale 1 or below, translation is reset
         * to 0.
         */
        private void constrainTranslation() {
            int width = Math.max(surfaceView.getWidth(), posterView.getWidth());
            int height = Math.max(surfaceView.getHeight(), posterView.getHeight());
            if (width <= 0 || height <= 0 || scale <= 1f) {
                translationX = 0f;
                translationY = 0f;
                return;
            }
            translationX = Math.max(width - width * scale, Math.min(0f, translationX));
            translationY = Math.max(height - height * scale, Math.min(0f, translationY));
        }

        private void applyTransform() {
            applyTransform(surfaceView);
            applyTransform(posterView);
        }

        /**
         * Pivot 0,0 is what the focus and clamp formulas above assume.
         */
        private void applyTransform(View view) {
            view.setPivotX(0f);
            view.setPivotY(0f);
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setTranslationX(translationX);
            view.setTranslationY(translationY);
        }

        private void resetTransform() {
            scale = 1f;
            targetScale = 1f;
            translationX = 0f;
            translationY = 0f;
            applyTransform();
        }

        /**
         * Decelerates over 140 ms from the current scale and translation to scale 1 and
         * translation 0; targetScale follows, so a new pinch starts from the displayed scale.
         */
        private void animateResetTransform() {
            cancelResetAnimation();
            float startScale = scale;
            float startTranslationX = translationX;
            float startTranslationY = translationY;
            resetAnimator = ValueAnimator.ofFloat(0f, 1f);
            resetAnimator.setDuration(140L);
            resetAnimator.setInterpolator(new DecelerateInterpolator());
            resetAnimator.addUpdateListener(animator -> {
                float progress = (float) animator.getAnimatedValue();
                scale = startScale + (MIN_SCALE - startScale) * progress;
                translationX = startTranslationX * (1f - progress);
                translationY = startTranslationY * (1f - progress);
                targetScale = scale;
                applyTransform();
            });
            resetAnimator.start();
        }

        private void cancelResetAnimation() {
            if (resetAnimator != null) {
                resetAnimator.cancel();
                resetAnimator = null;
            }
        }

        /**
         * Up to 1.01 counts as unzoomed, so single-finger touches go to the pager and dismissal
         * logic.
         */
        boolean isZoomed() {
            return scale > 1.01f;
        }
    }

    /**
     * Holds its own copy of the list (appends go into it directly) and maps media keys to video
     * pages that are currently instantiated. newestFirst reverses the page order.
     */
    private static class MediaPagerAdapter extends PagerAdapter {
        private final List<PreviewMediaVM.MediaData> list = new ArrayList<>();
        private final Map<String, CachedVideoPage> videoViews = new HashMap<>();
        private final boolean newestFirst;
        /**
         * Item whose video starts as soon as its page is instantiated; play() updates it.
         */
        private int selectedIndex;

        MediaPagerAdapter(List<PreviewMediaVM.MediaData> list, int selectedIndex, boolean newestFirst) {
            this.list.addAll(list);
            this.selectedIndex = selectedIndex;
            this.newestFirst = newestFirst;
        }

        /**
         * Reversed mapping is page = size - 1 - item, which is its own inverse, so pageForItem
         * reuses it.
         */
        int itemForPage(int page) {
            return newestFirst ? list.size() - 1 - page : page;
        }

        int pageForItem(int item) {
            return itemForPage(item);
        }

        /**
         * The tag holds the item index. Example: 3 items put item 2 on page 0; after 2 more are
         * appended it moves to page 2.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            // Newest-first pages shift when earlier media is appended, so report each page's new position.
            return newestFirst ? pageForItem((Integer) ((View) object).getTag()) : POSITION_UNCHANGED;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            int itemIndex = itemForPage(position);
            PreviewMediaVM.MediaData data = list.get(itemIndex);
            if (data.isVideo) {
                // Tagged with the item index for getItemPosition and destroyItem.
                CachedVideoPage videoPage = new CachedVideoPage(container.getContext(), data);
                videoPage.setTag(itemIndex);
                videoViews.put(data.key, videoPage);
                // Posting delays play until after the page is added to the container below.
                if (itemIndex == selectedIndex) videoPage.post(videoPage::play);
                if (container.getContext() instanceof PreviewMediaActivity) {
                    PreviewMediaActivity activity = (PreviewMediaActivity) container.getContext();
                    View videoSurface = videoPage.getVideoSurface();
                    // Dismissal is allowed only while unzoomed; a single tap toggles controls and
                    // a double tap toggles playback.
                    VideoZoomController zoomController =
                            new VideoZoomController(activity, videoSurface, videoPage.posterImageView);
                    PreviewInteractionTouchListener pageControl =
                            new PreviewInteractionTouchListener(activity, videoPage,
                                    () -> !zoomController.isZoomed(),
                                    videoPage::toggleControls, videoPage::togglePlayback,
                                    zoomController);
                    videoPage.setOnTouchListener(pageControl);
                    // PlayerView and its surfaces consume their own touches, so they get the same listener.
                    videoPage.playerView.setOnTouchListener(pageControl);
                    videoPage.posterImageView.setOnTouchListener(pageControl);
                    videoSurface.setOnTouchListener(pageControl);
                }
                container.addView(videoPage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return videoPage;
            }

            PinchImageView imageView = new PinchImageView(container.getContext());
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            FrameLayout imagePage = new FrameLayout(container.getContext());
            imagePage.setTag(itemIndex);
            imagePage.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            TextView failureState = new TextView(container.getContext());
            failureState.setTextColor(Color.WHITE);
            failureState.setTextSize(14);
            failureState.setGravity(Gravity.CENTER);
            failureState.setPadding(Common.dp2px(16f), Common.dp2px(12f), Common.dp2px(16f), Common.dp2px(12f));
            failureState.setBackgroundResource(io.openim.android.ouicore.R.drawable.sty_radius_6_000000);
            imagePage.addView(failureState, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            // Only the URI path, lowercased, is tested for .tif/.tiff; for those, the thumbnail is
            // also passed as the fifth argument, otherwise null.
            String mediaPath = Uri.parse(data.mediaUrl).getPath();
            boolean tiff = mediaPath != null && (mediaPath.toLowerCase(Locale.ROOT).endsWith(".tiff")
                    || mediaPath.toLowerCase(Locale.ROOT).endsWith(".tif"));
            ChatImageLoader.load(imageView, failureState, data.mediaUrl, data.thumbnail,
                    tiff ? data.thumbnail : null, new RequestOptions().optionalCenterInside());
            // A tap retries a failed load when ChatImageLoader.retry reports it did; otherwise it
            // closes the preview.
            imageView.setOnClickListener(view -> {
                if (!ChatImageLoader.retry(imageView)) ((Activity) view.getContext()).finish();
            });
            if (container.getContext() instanceof PreviewMediaActivity) {
                PreviewMediaActivity activity = (PreviewMediaActivity) container.getContext();
                // Dismissal is allowed only when the image cannot scroll vertically either way and
                // is not mid-pinch, so a zoomed image pans instead; no tap handlers and no zoom
                // controller are used.
                imageView.setOnTouchListener(new PreviewInteractionTouchListener(activity, imageView,
                        () -> !imageView.canScrollVertically(-1)
                                && !imageView.canScrollVertically(1)
                                && imageView.getPinchMode() != PinchImageView.PINCH_MODE_SCALE,
                        null, null, null));
            }
            container.addView(imagePage);
            return imagePage;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Two-argument remove drops the mapping only if it still points at this page, so a
            // newer page for the same key survives; the player is then released.
            if (object instanceof CachedVideoPage) {
                int old = (Integer) ((View) object).getTag();
                videoViews.remove(list.get(old).key, object);
                ((CachedVideoPage) object).release();
            } else if (object instanceof FrameLayout) {
                // Cancel any pending image load and release its bitmap.
                View child = ((FrameLayout) object).getChildAt(0);
                if (child instanceof ImageView) ChatImageLoader.clear((ImageView) child);
            }
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view.equals(object);
        }

        /**
         * Takes an item index. It pauses every live video, then plays the chosen one if its page
         * exists; if not yet instantiated, selectedIndex makes instantiateItem start it.
         */
        void play(int position) {
            if (position < 0 || position >= list.size()) return;
            selectedIndex = position;
            pauseAll();
            PreviewMediaVM.MediaData data = list.get(position);
            if (!data.isVideo) return;
            CachedVideoPage page = videoViews.get(data.key);
            if (page != null) page.post(page::play);
        }

        void pauseAll() {
            for (CachedVideoPage page : videoViews.values()) page.pause();
        }

        /**
         * Every live player is released and the map emptied; a later destroyItem release on the
         * same page returns early through the released flag.
         */
        void releaseAll() {
            for (CachedVideoPage page : new ArrayList<>(videoViews.values())) page.release();
            videoViews.clear();
        }
    }

    /**
     * Layered video page: PlayerView at the bottom, a poster thumbnail over it, and a
     * loading/error pill on top. Preparation is deferred to the first play, and the poster fades
     * out once the first frame renders.
     */
    private static class CachedVideoPage extends FrameLayout {
        private final ExoPlayer player;
        private final PlayerView playerView;
        private final ImageView posterImageView;
        private final LinearLayout loadingOverlay;
        private final ProgressBar loadingProgress;
        private final TextView loadingText;
        private final String mediaUrl;
        /**
         * firstFrameRendered decides whether READY may hide the pill; prepared makes prepare and
         * prefetch happen once; released turns play, pause and release into no-ops.
         */
        private boolean firstFrameRendered;
        private boolean prepared;
        private boolean released;

        CachedVideoPage(Context context, PreviewMediaVM.MediaData data) {
            super(context);
            this.mediaUrl = data.mediaUrl;
            setBackgroundColor(Color.BLACK);
            playerView = new PlayerView(context);
            playerView.setUseController(true);
            playerView.setControllerAutoShow(true);
            playerView.setControllerHideOnTouch(true);
            playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
            playerView.setKeepContentOnPlayerReset(true);
            addView(playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            posterImageView = new ImageView(context);
            posterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            posterImageView.setBackgroundColor(Color.BLACK);
            addView(posterImageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Glide.with(context).load(data.thumbnail).into(posterImageView);

            loadingOverlay = new LinearLayout(context);
            loadingOverlay.setOrientation(LinearLayout.HORIZONTAL);
            loadingOverlay.setGravity(Gravity.CENTER);
            loadingOverlay.setPadding(dp(context, 14), dp(context, 9), dp(context, 14), dp(context, 9));
            GradientDrawable overlayBackground = new GradientDrawable();
            overlayBackground.setColor(0xB8000000);
            overlayBackground.setCornerRadius(dp(context, 18));
            loadingOverlay.setBackground(overlayBackground);
            loadingProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            loadingProgress.setIndeterminate(true);
            loadingProgress.getIndeterminateDrawable().setTint(Color.WHITE);
            loadingOverlay.addView(loadingProgress, new LinearLayout.LayoutParams(dp(context, 18), dp(context, 18)));
            loadingText = new TextView(context);
            loadingText.setText(R.string.video_loading);
            loadingText.setTextColor(Color.WHITE);
            loadingText.setTextSize(14);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.leftMargin = dp(context, 8);
            loadingOverlay.addView(loadingText, textParams);
            addView(loadingOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            showLoading();
            // Playback reads through the data source factory supplied by VideoStreamCache.
            DefaultMediaSourceFactory factory = new DefaultMediaSourceFactory(
                    VideoStreamCache.playbackDataSourceFactory(context));
            player = new ExoPlayer.Builder(context).setMediaSourceFactory(factory).build();
            playerView.setPlayer(player);
            // Reports success when playback reaches the end and failure on any player error.
            MediaDiagnostics mediaReport = new MediaDiagnostics(mediaUrl, "video", "media_playback");
            player.addListener(new Player.Listener() {
                @Override
                public void onRenderedFirstFrame() {
                    firstFrameRendered = true;
                    hideLoadingAndPoster();
                }

                @Override
                public void onPlaybackStateChanged(int state) {
                    // READY before the first frame keeps the pill visible, so it is hidden only
                    // once a frame is actually shown.
                    if (state == Player.STATE_BUFFERING) showLoading();
                    else if (state == Player.STATE_READY) {
                        if (firstFrameRendered) hideLoadingOverlay();
                        else showLoading();
                    } else if (state == Player.STATE_ENDED) {
                        mediaReport.success();
                        loadingOverlay.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    // The poster is shown again over the failed frame and the pill turns into a
                    // tap-to-retry button.
                    mediaReport.failure("decode_failed");
                    posterImageView.setVisibility(View.VISIBLE);
                    showPlaybackError();
                }
            });
            // The media item is set here, but prepare waits for play().
            player.setMediaItem(VideoStreamCache.mediaItem(mediaUrl));
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }

        /**
         * Falls back to the PlayerView when it has no surface view.
         */
        View getVideoSurface() {
            View surfaceView = playerView.getVideoSurfaceView();
            return surfaceView != null ? surfaceView : playerView;
        }

        /**
         * An errored player is fully retried; the first call prepares and prefetches; an ended
         * video restarts from 0; the controller is shown on each play.
         */
        void play() {
            if (released) return;
            if (player.getPlayerError() != null) {
                retryPlayback();
                return;
            }
            if (!prepared) {
                prepared = true;
                showLoading();
                player.prepare();
                VideoStreamCache.prefetch(getContext(), mediaUrl);
            }
            if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0L);
            player.play();
            playerView.showController();
        }

        /**
         * Rebuilds playback from scratch: stop, clear, set the item again, prepare and play.
         * prepared stays true so play() does not prepare again, and VideoStreamCache is told about
         * the retry.
         */
        private void retryPlayback() {
            if (released) return;
            firstFrameRendered = false;
            prepared = true;
            showLoading();
            player.stop();
            player.clearMediaItems();
            player.setMediaItem(VideoStreamCache.mediaItem(mediaUrl));
            player.prepare();
            player.play();
            VideoStreamCache.retry(getContext(), mediaUrl);
        }

        /**
         * Clears the retry handler so the loading pill is not clickable.
         */
        private void showLoading() {
            loadingOverlay.animate().cancel();
            loadingOverlay.setOnClickListener(null);
            loadingOverlay.setClickable(false);
            loadingProgress.setVisibility(View.VISIBLE);
            loadingText.setText(R.string.video_loading);
            loadingOverlay.setAlpha(1f);
            loadingOverlay.setVisibility(View.VISIBLE);
        }

        private void showPlaybackError() {
            loadingOverlay.animate().cancel();
            loadingProgress.setVisibility(View.GONE);
            loadingText.setText(R.string.video_load_failed_retry);
            loadingOverlay.setAlpha(1f);
            loadingOverlay.setVisibility(View.VISIBLE);
            loadingOverlay.setClickable(true);
            loadingOverlay.setOnClickListener(view -> retryPlayback());
        }

        /**
         * The poster fades over 140 ms, then goes GONE with alpha back at 1, so a later VISIBLE
         * after an error shows it opaque.
         */
        private void hideLoadingAndPoster() {
            posterImageView.animate().cancel();
            posterImageView.animate()
                    .alpha(0f)
                    .setDuration(140L)
                    .withEndAction(() -> {
                        posterImageView.setVisibility(View.GONE);
                        posterImageView.setAlpha(1f);
                    })
                    .start();
            hideLoadingOverlay();
        }

        /**
         * Same fade-then-restore pattern: a later showLoading sees alpha 1, and cancel stops a
         * fade still running.
         */
        private void hideLoadingOverlay() {
            loadingOverlay.animate().cancel();
            loadingOverlay.animate()
                    .alpha(0f)
                    .setDuration(120L)
                    .withEndAction(() -> {
                        loadingOverlay.setVisibility(View.GONE);
                        loadingOverlay.setAlpha(1f);
                    })
                    .start();
        }

        /**
         * Rounds to the nearest pixel: 14dp at density 2.75 is 38.5, which becomes 39.
         */
        private static int dp(Context context, int value) {
            return Math.round(value * context.getResources().getDisplayMetrics().density);
        }

        void pause() {
            if (!released) player.pause();
        }

        void togglePlayback() {
            if (player.isPlaying()) pause();
            else play();
        }

        void toggleControls() {
            if (playerView.isControllerFullyVisible()) playerView.hideController();
            else playerView.showController();
        }

        /**
         * Detaches the view from the player before releasing it.
         */
        void release() {
            if (released) return;
            released = true;
            playerView.setPlayer(null);
            player.release();
        }
    }

    /**
     * Loads the page after the VM cursor. The success handler runs on the UI thread, and is
     * deferred while the pager is scrolling. New items are appended to the adapter's own list and
     * the pager is re-pinned to the previous item, because reversed pages shift. While more pages
     * remain and the activity is resumed, the next load is chained after 120 ms.
     */
    private void loadEarlierMedia() {
        if (!galleryResumed || loadingEarlier || vm.loadEarlier == null || !mediaStillAvailable()) return;
        loadingEarlier = true;
        galleryError = null;
        if (mediaPagerAdapter == null) {
            view.pageIndex.setText("\u52a0\u8f7d\u4e2d");
            view.pageIndex.setOnClickListener(null);
        }
        // The cursor values are passed to the loader; vm.appendGalleryPage receives the next
        // cursor with the results.
        vm.loadEarlier.load(vm.cursorTime, vm.cursorID,
                new PreviewMediaVM.MediaPageCallback() {
                    @Override
                    public void onSuccess(List<PreviewMediaVM.MediaData> media, boolean more,
                                          long nextTime, String nextID) {
                        Runnable task = () -> {
                            loadingEarlier = false;
                            if (!mediaStillAvailable()) return;
                            List<PreviewMediaVM.MediaData> appended =
                                    vm.appendGalleryPage(media, more, nextTime, nextID);
                            // Without a pager yet, it is built once the pending key is cleared or
                            // no more pages remain.
                            if (mediaPagerAdapter == null) {
                                if (vm.pendingMediaKey == null || !more) initView(null);
                            } else {
                                if (!appended.isEmpty()) {
                                    // Re-pin example: viewing item 1 of 3 on page 1, then 2 items
                                    // are appended, so item 1 moves to page 3.
                                    int previousIndex = vm.currentIndex;
                                    mediaPagerAdapter.list.addAll(appended);
                                    mediaPagerAdapter.notifyDataSetChanged();
                                    view.pager.setCurrentItem(
                                            mediaPagerAdapter.pageForItem(previousIndex),
                                            false);
                                }
                                thumbnailAdapter.notifyDataSetChanged();
                                updatePageIndicator(vm.currentIndex, vm.mediaDataList.size());
                            }
                            if (more && galleryResumed) accessHandler.postDelayed(nextMediaPage, 120L);
                        };
                        runOnUiThread(() -> {
                            // A page that arrives mid-swipe is parked and run by
                            // onPageScrollStateChanged when the pager goes idle.
                            if (pagerScrolling) deferredGalleryPage = task;
                            else task.run();
                        });
                    }

                    @Override
                    public void onError(String message) {
                        runOnUiThread(() -> {
                            loadingEarlier = false;
                            if (!mediaStillAvailable()) return;
                            // The stored message switches the status cell to its retry label and
                            // stops onResume from chaining loads; the next loadEarlierMedia call
                            // clears it.
                            galleryError = message;
                            if (mediaPagerAdapter == null) {
                                view.pageIndex.setText(message);
                                view.pageIndex.setOnClickListener(v -> loadEarlierMedia());
                            } else {
                                thumbnailAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
    }

    /**
     * A single Runnable instance, so onPause can cancel it with removeCallbacks.
     */
    private final Runnable nextMediaPage = this::loadEarlierMedia;
    private final Handler accessHandler = new Handler(Looper.getMainLooper());
    /**
     * Re-checks availability once a second while an access predicate exists; it stops when the
     * check fails (the activity then finishes) or accessAllowed is cleared.
     */
    private final Runnable accessCheck = new Runnable() {
        @Override
        public void run() {
            if (!mediaStillAvailable() || vm == null || vm.accessAllowed == null) return;
            accessHandler.postDelayed(this, 1000L);
        }
    };

    /**
     * Stops both loops and pauses videos; onResume restarts the loops.
     */
    @Override
    protected void onPause() {
        galleryResumed = false;
        accessHandler.removeCallbacks(nextMediaPage);
        accessHandler.removeCallbacks(accessCheck);
        super.onPause();
        if (mediaPagerAdapter != null) mediaPagerAdapter.pauseAll();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Stored so initView restores the same item after recreation.
        if (vm != null) outState.putInt(STATE_CURRENT_INDEX, vm.currentIndex);
        super.onSaveInstanceState(outState);
    }

    /**
     * Recycle hook: cancels every registered disposable and deletes the shared VM.
     */
    @Override
    protected void recycle() {
        N.clearDispose(this);
        Easy.delete(PreviewMediaVM.class);
    }

    /**
     * Drops any parked gallery task, unregisters from history clears, dismisses the dialog,
     * releases all players and detaches the pager from its adapter.
     */
    @Override
    protected void onDestroy() {
        deferredGalleryPage = null;
        HistoryClearManager.getInstance().removeListener(this);
        saveInProgress = false;
        releaseSaveDialog();
        if (mediaPagerAdapter != null) mediaPagerAdapter.releaseAll();
        view.pager.setAdapter(null);
        super.onDestroy();
    }
}
