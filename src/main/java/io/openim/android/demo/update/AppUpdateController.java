/*
 * Drives an update banner and, for mandatory releases, a non-cancelable dialog that mirrors it.
 * onResume makes this instance the active one, renders whatever manifest is already stored, then
 * starts an async check whose callback renders again from the store. The banner views, the
 * manifest field and visualState are the shared state; the dialog copies the banner's action text,
 * enabled flag and progress rather than computing its own. Downloads run as unique WorkManager
 * work per version code, and the work id is persisted so observation can resume later and stale
 * work infos are ignored. When the package name equals AppUpdateManifest.IM_PACKAGE, the action
 * opens manifest.url through WebLinkActions instead of downloading.
 */
package io.openim.android.demo.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import io.openim.android.demo.BuildConfig;
import io.openim.android.demo.R;
import io.openim.android.demo.announcement.AndroidAnnouncementController;
import io.openim.android.ouicore.widget.AppNotice;
import io.openim.android.ouicore.widget.WebLinkActions;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** Shows the app update state in a banner and, when required, a mandatory update dialog. */
public final class AppUpdateController {
    /**
     * Selects the color scheme; AVAILABLE and DOWNLOADING both keep the accent colors, and only
     * READY and FAILED switch to success or error colors.
     */
    private enum VisualState {
        AVAILABLE,
        DOWNLOADING,
        READY,
        FAILED
    }

    /**
     * Weak reference to the most recently resumed controller, so static callers can reach it
     * without keeping a finished Activity alive; it starts empty.
     */
    private static WeakReference<AppUpdateController> active =
        new WeakReference<>(null);

    /**
     * Closes only the dialog; manifest and visualState stay, so the next syncMandatoryDialog call
     * can build it again. This does nothing when no controller is resumed or the reference was
     * cleared.
     */
    public static void pauseForAnnouncement() {
        AppUpdateController controller = active.get();
        if (controller != null) controller.dismissMandatoryDialog();
    }

    private final Activity activity;
    private final LifecycleOwner lifecycleOwner;
    private final View banner;
    private final TextView title;
    private final TextView status;
    private final TextView action;
    private final ProgressBar progress;
    private final View iconPlate;
    private final ImageView updateIcon;
    private final View statusDot;
    /**
     * Null when nothing is stored or the stored manifest is not available for this client;
     * handleAction and observeWork return early in that case.
     */
    private AppUpdateManifest manifest;
    /**
     * Allows one repository request at a time; it is reset as the first step of the check
     * callback.
     */
    private boolean checkInFlight;
    /**
     * Kept so stopObserving can detach it before another id is observed; otherwise two observers
     * could render into the same views.
     */
    private LiveData<WorkInfo> observedWork;
    /**
     * Id of the last failed work that triggered a re-check for VERSION_CHANGED; LiveData can
     * deliver the same failed info again, and this stops repeated checks.
     */
    private UUID refreshedFailedWork;
    /**
     * Read by the dialog code to pick its status text and status color.
     */
    private VisualState visualState = VisualState.AVAILABLE;
    /**
     * The dialog and every view field below it are non-null only while a dialog is built;
     * dismissMandatoryDialog resets them all together.
     */
    private Dialog mandatoryDialog;
    private View mandatoryCard;
    private View mandatoryIconPlate;
    private ImageView mandatoryIcon;
    private View mandatoryStatusDot;
    private TextView mandatoryTitle;
    private TextView mandatoryVersion;
    private TextView mandatoryMessage;
    private TextView mandatoryNotes;
    private TextView mandatoryStatus;
    private TextView mandatoryAction;
    private ProgressBar mandatoryProgress;

    /**
     * The activity must also be a LifecycleOwner, because the work observer is bound to its
     * lifecycle; any other activity gets IllegalArgumentException. The banner stays hidden until a
     * usable manifest is rendered.
     */
    public AppUpdateController(Activity activity, View banner, TextView title,
                               TextView status, TextView action, ProgressBar
                                   progress) {
        this.activity = activity;
        if (!(activity instanceof LifecycleOwner)) {
            throw new IllegalArgumentException(
                "update host must own an Android lifecycle");
        }
        this.lifecycleOwner = (LifecycleOwner) activity;
        this.banner = banner;
        this.title = title;
        this.status = status;
        this.action = action;
        this.progress = progress;
        this.iconPlate = banner.findViewById(R.id.appUpdateIconPlate);
        this.updateIcon = banner.findViewById(R.id.appUpdateIcon);
        this.statusDot = banner.findViewById(R.id.appUpdateStatusDot);
        banner.setVisibility(View.GONE);
        action.setOnClickListener(v -> handleAction());
    }

    public void onResume() {
        active = new WeakReference<>(this);
        // Clears the worker's result notification, since the same result is about to be shown in
        // the banner.
        AppUpdateDownloadWorker.clearResultNotification(activity);
        // Existing progress must be visible immediately; a new network check
        // should not hide it while that check is pending.
        renderStoredManifest();
        // A silent check: announceResult is false and there is no callback, so the result only
        // refreshes the banner.
        check(false, null);
    }

    /**
     * Detaches the observer and closes the dialog so neither outlives the activity.
     */
    public void onDestroy() {
        stopObserving();
        dismissMandatoryDialog();
    }

    /**
     * Calls made while a check is pending are dropped and their callback never runs. After a
     * result, nothing happens if the activity is finishing; otherwise it renders from the store,
     * not from the update argument. A callback replaces the toast: announceResult matters only
     * when callback is null, and the toast shows failed on error, latest on a null update, and
     * found otherwise.
     */
    public void check(boolean announceResult, AppUpdateRepository.Callback callback) {
        if (checkInFlight) return;
        checkInFlight = true;
        AppUpdateRepository.checkAsync(activity, (update, error) -> {
            checkInFlight = false;
            if (activity.isFinishing() || activity.isDestroyed()) return;
            renderStoredManifest();
            if (callback != null) callback.onResult(update, error);
            else if (announceResult) {
                AppNotice.makeText(activity,
                    error != null ? R.string.app_update_check_failed :
                        update == null ? R.string.app_update_latest :
                            R.string.app_update_found, 0).show();
            }
        });
    }

    /** Restores the persisted update state. */
    private void renderStoredManifest() {
        AppUpdateManifest stored = AppUpdateStore.manifest(activity);
        // The manifest must be available for this build's version code and package name; otherwise
        // the banner, observer and dialog are all torn down.
        if (stored == null
            || !stored.isAvailableForClient(BuildConfig.VERSION_CODE,
            activity.getPackageName())) {
            manifest = null;
            banner.setVisibility(View.GONE);
            stopObserving();
            dismissMandatoryDialog();
            return;
        }
        manifest = stored;
        showBanner();
        title.setText(activity.getString(R.string.app_update_title,
            manifest.version));
        // The website mode never downloads, so any observation stops and progress stays hidden.
        if (AppUpdateManifest.IM_PACKAGE.equals(activity.getPackageName())) {
            stopObserving();
            status.setText(shortNotes(manifest.metadata.releaseNotes));
            action.setText(R.string.app_update_action_website);
            action.setEnabled(true);
            progress.setVisibility(View.GONE);
            applyVisualState(VisualState.AVAILABLE);
            syncMandatoryDialog();
            return;
        }
        // A completed file for this version code goes straight to the install state. observeWork
        // then runs in both branches, and the first LiveData delivery for a saved work id replaces
        // this rendering with the work's real state.
        File cached = AppUpdateStore.completedFile(activity,
            manifest.metadata.versionCode);
        if (cached != null) renderReadyToInstall();
        else {
            status.setText(shortNotes(manifest.metadata.releaseNotes));
            action.setText(R.string.app_update_action_download);
            action.setEnabled(true);
            progress.setVisibility(View.GONE);
            applyVisualState(VisualState.AVAILABLE);
            syncMandatoryDialog();
        }
        observeWork();
    }

    /**
     * Shared by the banner and dialog buttons. The order is: website link, then install of a
     * cached file, then a fresh check before any download.
     */
    private void handleAction() {
        if (manifest == null) return;
        if (AppUpdateManifest.IM_PACKAGE.equals(activity.getPackageName())) {
            WebLinkActions.show(activity, manifest.url,
                url -> AppUpdateWebsite.open(activity, url));
            return;
        }
        File cached = AppUpdateStore.completedFile(activity,
            manifest.metadata.versionCode);
        if (cached != null) {
            install(cached);
            return;
        }
        // The button stays disabled while the check runs. check renders the stored manifest before
        // this callback, which enables the action again in the available case. A download starts
        // only when the fresh result is the same artifact as the manifest.
        if (checkInFlight) return;
        action.setEnabled(false);
        check(false, (latest, error) -> {
            if (error != null) {
                status.setText(R.string.app_update_check_failed);
                action.setEnabled(true);
                syncMandatoryDialog();
            } else if (latest != null && manifest != null
                    && latest.sameArtifact(manifest)) {
                enqueueDownload();
            }
        });
    }

    private void enqueueDownload() {
        AppUpdateDownloadWorker.clearResultNotification(activity);
        // The worker receives the whole manifest as JSON under the key "manifest".
        Data input = new Data.Builder()
            .putString("manifest", manifest.toJson())
            .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(
            AppUpdateDownloadWorker.class)
            .setInputData(input)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
            .addTag(workName())
            .build();
        // The id is saved before enqueueing so that observeWork, called next, finds it. REPLACE
        // cancels any earlier work under this version code's name.
        AppUpdateStore.saveDownloadWorkId(activity, manifest.metadata.versionCode,
            request.getId());
        WorkManager.getInstance(activity).enqueueUniqueWork(workName(),
            ExistingWorkPolicy.REPLACE, request);
        observeWork();
    }

    private void observeWork() {
        if (manifest == null) return;
        stopObserving();
        // Nothing is observed if no download was ever enqueued for this version code.
        UUID id = AppUpdateStore.downloadWorkId(activity,
            manifest.metadata.versionCode);
        if (id == null) return;
        observedWork = WorkManager.getInstance(activity).getWorkInfoByIdLiveData(id);
        // LiveData delivers only while the lifecycle is at least STARTED, so views are never
        // updated for a stopped activity.
        observedWork.observe(lifecycleOwner, work -> {
            if (work != null && manifest != null) renderWork(work);
        });
    }

    private void stopObserving() {
        if (observedWork != null) {
            observedWork.removeObservers(lifecycleOwner);
            observedWork = null;
        }
    }

    private void renderWork(@NonNull WorkInfo work) {
        UUID currentId = AppUpdateStore.downloadWorkId(activity,
            manifest.metadata.versionCode);
        // Drops infos from work that is no longer the saved id, such as a run replaced by a newer
        // enqueue.
        if (!work.getId().equals(currentId)) return;
        switch (work.getState()) {
            // While queued, the action stays enabled as Retry, so tapping it enqueues again and
            // REPLACE cancels the queued run.
            case ENQUEUED:
            case BLOCKED:
                progress.setVisibility(View.VISIBLE);
                progress.setIndeterminate(true);
                status.setText(R.string.app_update_preparing_download);
                action.setText(R.string.app_update_action_retry);
                action.setEnabled(true);
                applyVisualState(VisualState.DOWNLOADING);
                break;
            case RUNNING:
                // Progress comes from the worker's progress data; missing or 0 gives an
                // indeterminate bar and the preparing text. For example, 42 gives a determinate
                // bar at 42 and the progress string formatted with 42.
                int value = work.getProgress().getInt("progress_percent", 0);
                progress.setVisibility(View.VISIBLE);
                progress.setIndeterminate(value <= 0);
                progress.setProgress(value);
                if (value <= 0) {
                    status.setText(R.string.app_update_preparing_download);
                } else {
                    status.setText(activity.getString(R.string.app_update_progress,
                        value));
                }
                action.setText(R.string.app_update_downloading);
                action.setEnabled(false);
                applyVisualState(VisualState.DOWNLOADING);
                break;
            case SUCCEEDED:
                renderReadyToInstall();
                break;
            case FAILED:
            case CANCELLED:
                progress.setVisibility(View.GONE);
                String error = work.getOutputData().getString("update_error");
                status.setText(failureText(error));
                action.setText(R.string.app_update_action_retry);
                action.setEnabled(true);
                applyVisualState(VisualState.FAILED);
                // VERSION_CHANGED means the manifest was replaced while its
                // download was underway; check again once per failed work.
                if ("VERSION_CHANGED".equals(error)
                        && !work.getId().equals(refreshedFailedWork)) {
                    refreshedFailedWork = work.getId();
                    check(false, null);
                }
                break;
            default:
                break;
        }
        // Each state ends by updating the dialog, so it mirrors the banner just set.
        syncMandatoryDialog();
    }

    /**
     * Groups the worker's error codes into user messages; null and unknown codes both get the
     * generic download failure.
     */
    private int failureText(@Nullable String errorCode) {
        if (errorCode == null) return R.string.app_update_download_failed;
        switch (errorCode) {
            case "CHECKSUM":
            case "CERTIFICATE":
            case "PACKAGE":
            case "VALIDATION":
                return R.string.app_update_validation_failed;
            case "STORAGE":
                return R.string.app_update_storage_failed;
            case "INSTALLED_SIGNATURE":
                return R.string.app_update_signature_failed;
            case "DNS":
            case "TLS":
            case "HTTP":
            case "TIMEOUT":
                return R.string.app_update_network_failed;
            case "RANGE":
            case "TRUNCATED":
                return R.string.app_update_incomplete_download;
            case "VERSION_CHANGED":
                return R.string.app_update_version_changed;
            default:
                return R.string.app_update_download_failed;
        }
    }

    private void renderReadyToInstall() {
        progress.setVisibility(View.GONE);
        status.setText(R.string.app_update_download_complete);
        action.setText(R.string.app_update_action_install);
        action.setEnabled(true);
        applyVisualState(VisualState.READY);
        // The dialog copies the banner, so it is synced only after the banner views are set.
        syncMandatoryDialog();
    }

    private void install(File file) {
        // On API 26 and later without the install permission, this opens this package's settings
        // page and shows a notice, then returns; the user must tap again after granting it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(settings);
            AppNotice.makeText(activity, R.string.app_update_install_permission,
                1).show();
            return;
        }
        // The authority is the package name plus ".fileProvider"; getUriForFile throws
        // IllegalArgumentException if the file is outside the provider's configured paths.
        Uri uri = FileProvider.getUriForFile(activity,
            activity.getPackageName() + ".fileProvider", file);
        // The read grant lets the installer open the content URI.
        Intent install = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(install);
    }

    /**
     * Used as both the unique work name and the tag. Different versions never replace each other,
     * while enqueueing the same version again replaces its earlier run.
     */
    private String workName() {
        return "aiyu_app_update_" + manifest.metadata.versionCode;
    }

    /** Returns the first line of the notes, shortened for the banner. */
    private String shortNotes(@Nullable String notes) {
        // Blank notes fall back to the generic text. Otherwise the first trimmed line is kept and
        // cut to 70 characters plus an ellipsis; a 100-character line becomes 71 characters.
        if (notes == null || notes.trim().isEmpty()) {
            return activity.getString(R.string.app_update_available);
        }
        String compact = notes.trim().split("\\r?\\n", 2)[0];
        return compact.length() > 70 ? compact.substring(0, 70) + "…" : compact;
    }

    private void showBanner() {
        // Only a hidden banner animates, so repeated renders do not restart the fade.
        if (banner.getVisibility() == View.VISIBLE) return;
        banner.setAlpha(0f);
        // Starts 10dp lower in pixels; at density 3 it rises 30px while fading in over 220ms.
        banner.setTranslationY(10f * activity.getResources()
            .getDisplayMetrics().density);
        banner.setVisibility(View.VISIBLE);
        banner.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(220L)
            .start();
    }

    private void applyVisualState(@NonNull VisualState state) {
        // Stored first because applyMandatoryVisualState reads visualState for the dialog's status
        // color.
        visualState = state;
        int semanticRes = R.color.app_update_accent;
        int surfaceRes = R.color.app_update_icon_surface;
        int actionRes = R.drawable.bg_app_update_action;
        switch (state) {
            case READY:
                semanticRes = R.color.app_update_success;
                surfaceRes = R.color.app_update_success_surface;
                actionRes = R.drawable.bg_app_update_action_success;
                break;
            case FAILED:
                semanticRes = R.color.app_update_error;
                surfaceRes = R.color.app_update_error_surface;
                actionRes = R.drawable.bg_app_update_action_error;
                break;
            default:
                break;
        }
        int semantic = ContextCompat.getColor(activity, semanticRes);
        int surface = ContextCompat.getColor(activity, surfaceRes);
        status.setTextColor(ContextCompat.getColor(activity,
            state == VisualState.FAILED ? R.color.app_update_error
                : state == VisualState.READY ? R.color.app_update_success
                : R.color.app_update_secondary));
        tintBackground(iconPlate, surface);
        tintBackground(statusDot, semantic);
        // The icon is reset to the brand image with no color filter each time, so only the plate
        // and dot carry the state color.
        updateIcon.setImageResource(R.mipmap.ic_app_brand);
        updateIcon.clearColorFilter();
        action.setBackgroundResource(actionRes);
        tintProgress(progress, semantic);
        applyMandatoryVisualState(semantic, surface, actionRes);
    }

    private void syncMandatoryDialog() {
        // Only the dialog is closed; the manifest and visualState stay, so a later sync can
        // rebuild it.
        if (AndroidAnnouncementController.isPresenting()) {
            // An in-app announcement is a higher-priority modal. Keep the
            // mandatory-update screen's state, but do not stack another modal
            // above the active announcement or between announcements.
            dismissMandatoryDialog();
            return;
        }
        // The dialog needs a manifest that is mandatory for this build's version code and a live
        // activity; any other case closes it.
        boolean mandatory = manifest != null
            && manifest.isMandatory(BuildConfig.VERSION_CODE)
            && !activity.isFinishing() && !activity.isDestroyed();
        if (!mandatory) {
            dismissMandatoryDialog();
            return;
        }
        // A dialog is built only when none is showing; otherwise only its content is refreshed.
        // Back presses and outside touches cannot cancel it, so it closes only through
        // dismissMandatoryDialog.
        if (mandatoryDialog == null || !mandatoryDialog.isShowing()) {
            mandatoryDialog = new Dialog(activity);
            mandatoryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The throwaway FrameLayout parent lets the root's layout params be read without
            // attaching the view.
            View root = LayoutInflater.from(activity).inflate(
                R.layout.dialog_mandatory_update, new FrameLayout(activity),
                false);
            mandatoryDialog.setContentView(root);
            mandatoryDialog.setCancelable(false);
            mandatoryDialog.setCanceledOnTouchOutside(false);
            bindMandatoryViews(root);
            mandatoryAction.setOnClickListener(v -> handleAction());
            mandatoryDialog.setOnShowListener(v -> animateMandatoryCard());
            mandatoryDialog.show();
            configureMandatoryWindow();
        }
        updateMandatoryDialogContent();
    }

    private void updateMandatoryDialogContent() {
        if (mandatoryDialog == null || !mandatoryDialog.isShowing()
                || manifest == null || mandatoryTitle == null) return;
        mandatoryTitle.setText(activity.getString(
            R.string.app_update_mandatory_title, manifest.version));
        mandatoryVersion.setText(activity.getString(
            R.string.app_update_version_badge, manifest.version));
        boolean website = AppUpdateManifest.IM_PACKAGE.equals(activity.getPackageName());
        mandatoryMessage.setText(website ? R.string.app_update_website_message
            : R.string.app_update_mandatory_message);
        String notes = manifest.metadata.releaseNotes;
        mandatoryNotes.setText(notes == null || notes.trim().isEmpty()
            ? activity.getString(R.string.app_update_available) : notes.trim());
        // In website mode the status shows the selectable URL. In the available state it shows the
        // generic text; otherwise it repeats the banner's status text.
        mandatoryStatus.setText(website ? manifest.url
            : visualState == VisualState.AVAILABLE
                ? activity.getString(R.string.app_update_available)
                : status.getText());
        mandatoryStatus.setTextIsSelectable(website);
        // Copying the action state keeps both buttons in step, since both call handleAction.
        mandatoryAction.setText(action.getText());
        mandatoryAction.setEnabled(action.isEnabled());
        mandatoryProgress.setVisibility(progress.getVisibility());
        mandatoryProgress.setIndeterminate(progress.isIndeterminate());
        mandatoryProgress.setProgress(progress.getProgress());
        applyVisualStateToMandatoryDialog();
    }

    private void dismissMandatoryDialog() {
        if (mandatoryDialog != null) {
            // Dismissing and nulling every view lets the null checks in the update methods skip
            // work until a new dialog is built.
            mandatoryDialog.dismiss();
            mandatoryDialog = null;
        }
        mandatoryCard = null;
        mandatoryIconPlate = null;
        mandatoryIcon = null;
        mandatoryStatusDot = null;
        mandatoryTitle = null;
        mandatoryVersion = null;
        mandatoryMessage = null;
        mandatoryNotes = null;
        mandatoryStatus = null;
        mandatoryAction = null;
        mandatoryProgress = null;
    }

    private void bindMandatoryViews(@NonNull View root) {
        mandatoryCard = root.findViewById(R.id.mandatoryUpdateCard);
        mandatoryIconPlate = root.findViewById(R.id.mandatoryUpdateIconPlate);
        mandatoryIcon = root.findViewById(R.id.mandatoryUpdateIcon);
        mandatoryStatusDot = root.findViewById(R.id.mandatoryUpdateStatusDot);
        mandatoryTitle = root.findViewById(R.id.mandatoryUpdateTitle);
        mandatoryVersion = root.findViewById(R.id.mandatoryUpdateVersion);
        mandatoryMessage = root.findViewById(R.id.mandatoryUpdateMessage);
        mandatoryNotes = root.findViewById(R.id.mandatoryUpdateNotes);
        // The full notes can be long, so the notes view scrolls inside the card.
        mandatoryNotes.setMovementMethod(ScrollingMovementMethod.getInstance());
        mandatoryStatus = root.findViewById(R.id.mandatoryUpdateStatus);
        mandatoryAction = root.findViewById(R.id.mandatoryUpdateAction);
        mandatoryProgress = root.findViewById(R.id.mandatoryUpdateProgress);
    }

    private void configureMandatoryWindow() {
        Window window = mandatoryDialog == null ? null : mandatoryDialog.getWindow();
        if (window == null) return;
        // The transparent window background leaves only the card's own drawing visible, over a
        // full-width window dimmed behind to 0.58.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.58f;
        window.setAttributes(params);
    }

    private void animateMandatoryCard() {
        if (mandatoryCard == null) return;
        // The card starts faded, at 94% scale and 18dp lower, then settles into place over 260ms.
        mandatoryCard.setAlpha(0f);
        mandatoryCard.setScaleX(0.94f);
        mandatoryCard.setScaleY(0.94f);
        mandatoryCard.setTranslationY(dp(18));
        mandatoryCard.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .translationY(0f)
            .setDuration(260L)
            .start();
    }

    private void applyVisualStateToMandatoryDialog() {
        // The same color mapping as applyVisualState, recomputed from visualState because the
        // content refresh has no state argument.
        int semanticRes = R.color.app_update_accent;
        int surfaceRes = R.color.app_update_icon_surface;
        int actionRes = R.drawable.bg_app_update_action;
        if (visualState == VisualState.READY) {
            semanticRes = R.color.app_update_success;
            surfaceRes = R.color.app_update_success_surface;
            actionRes = R.drawable.bg_app_update_action_success;
        } else if (visualState == VisualState.FAILED) {
            semanticRes = R.color.app_update_error;
            surfaceRes = R.color.app_update_error_surface;
            actionRes = R.drawable.bg_app_update_action_error;
        }
        applyMandatoryVisualState(ContextCompat.getColor(activity, semanticRes),
            ContextCompat.getColor(activity, surfaceRes), actionRes);
    }

    private void applyMandatoryVisualState(int semantic, int surface,
                                           int actionRes) {
        // Does nothing while no dialog views are bound.
        if (mandatoryIcon == null) return;
        tintBackground(mandatoryIconPlate, surface);
        tintBackground(mandatoryStatusDot, semantic);
        mandatoryIcon.setImageResource(R.mipmap.ic_app_brand);
        mandatoryIcon.clearColorFilter();
        // The available state keeps the instruction text color; every other state uses the state
        // color.
        mandatoryStatus.setTextColor(visualState == VisualState.AVAILABLE
                ? ContextCompat.getColor(activity,
                R.color.app_update_instruction_text)
                : semantic);
        mandatoryAction.setBackgroundResource(actionRes);
        tintProgress(mandatoryProgress, semantic);
    }

    private static void tintBackground(@Nullable View view, int color) {
        if (view != null && view.getBackground() != null) {
            // mutate stops the tint from reaching other views that share the same drawable state.
            view.getBackground().mutate().setTint(color);
        }
    }

    private static void tintProgress(@Nullable ProgressBar progressBar, int color) {
        if (progressBar == null) return;
        ColorStateList tint = ColorStateList.valueOf(color);
        // Both the determinate and indeterminate drawables are tinted, because states switch
        // between the two modes.
        progressBar.setProgressTintList(tint);
        progressBar.setIndeterminateTintList(tint);
    }

    private int dp(int value) {
        // Rounds to whole pixels; 18dp at density 2.75 is 49.5, which rounds to 50.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
