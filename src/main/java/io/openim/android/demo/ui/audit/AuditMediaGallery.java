/*
 * Opens the shared media preview screen over a conversation's audit history and loads its images
 * and videos page by page from the customer-service repository. open installs a PreviewMediaVM,
 * starts it with an empty list and attaches two callbacks. The first is an access check tied to
 * the audit session, visibility generation and chat token URL captured at open time. The second is
 * a loader that fetches older messages and converts them into preview items through convert. The
 * activity is started only after the VM is fully configured.
 */
package io.openim.android.demo.ui.audit;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import io.openim.android.ouiconversation.ui.PreviewMediaActivity;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.repository.AuditAttachmentContent;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.vm.PreviewMediaVM;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

final class AuditMediaGallery {
    private AuditMediaGallery() {
    }

    /**
     * initialMediaKey is handed to the VM as the pending key. The keys that convert builds take
     * the form messageID:index.
     */
    static void open(Context context, String conversationID, String initialMediaKey) {
        CustomerServiceRepository repository = CustomerServiceRepository.getInstance();
        // The session, the generation and the token are captured once here. If the session
        // changes, the visibility generation moves on or the token URL differs, access is refused
        // from then on.
        CustomerServiceRepository.AuditSession session = repository.captureAuditSession();
        long generation = repository.auditVisibility.generation();
        String expectedToken = Constants.getChatTokenUrl();
        PreviewMediaVM vm = Easy.installVM(PreviewMediaVM.class);
        vm.preview(Collections.emptyList(), 0);
        vm.showThumbnails = true;
        vm.pendingMediaKey = initialMediaKey;
        // This flag only ever changes from true to false, on the error codes listed below. Once it
        // is cleared, the gallery stays locked.
        AtomicBoolean accessible = new AtomicBoolean(true);
        vm.accessAllowed = () -> accessible.get() && session.isCurrent()
                && repository.auditVisibility.accepts(generation)
                && expectedToken.equals(Constants.getChatTokenUrl());
        // Access is checked before the request and again when the result arrives, because the
        // session or the token can change while the request is in flight.
        vm.loadEarlier = (cursorTime, cursorMessageID, callback) -> {
            CustomerServiceRepository.AuditCursor cursor = new CustomerServiceRepository.AuditCursor();
            cursor.cursorTime = cursorTime;
            cursor.cursorMessageID = cursorMessageID;
            if (!vm.accessAllowed.getAsBoolean()) {
                callback.onError("当前媒体不可查看");
                return;
            }
            repository.listAuditMessages(conversationID, cursor, 100, true, new CustomerServiceRepository.Callback<CustomerServiceRepository.AuditMessagePage>() {
                @Override
                public void onSuccess(CustomerServiceRepository.AuditMessagePage result) {
                    if (!vm.accessAllowed.getAsBoolean()) {
                        callback.onError("当前媒体不可查看");
                        return;
                    }
                    CustomerServiceRepository.AuditCursor next = result.nextCursor;
                    // A page that reports more data but has no usable next cursor is treated as a
                    // failure. The cursor is unusable when it is missing, its time is not
                    // positive, or it equals the cursor just used. Loading again with such a
                    // cursor would fetch the same page.
                    if (result.hasMore && (next == null || next.cursorTime <= 0
                            || next.cursorTime == cursorTime && TextUtils.equals(next.cursorMessageID, cursorMessageID))) {
                        callback.onError("加载失败，点击重试");
                        return;
                    }
                    List<CustomerServiceRepository.AuditMessage> messages = new ArrayList<>(result.messages);
                    // reversed() applies to the whole comparator, so items are ordered newest
                    // first, and ties on sentAt are ordered by descending message ID.
                    messages.sort(Comparator.comparingLong((CustomerServiceRepository.AuditMessage item) -> item.sentAt)
                            .thenComparing(item -> item.messageID).reversed());
                    // A null next cursor can reach this point only when hasMore is false. It is
                    // passed on as time 0 and an empty message ID.
                    callback.onSuccess(convert(messages), result.hasMore,
                            next == null ? 0 : next.cursorTime, next == null ? "" : next.cursorMessageID);
                }

                @Override
                public void onError(int code, String message) {
                    // Only these codes disable access for good. Any other error returns a
                    // retryable failure and leaves the gallery open.
                    if (code == 401 || code == 403 || code == 404 || code == 1002 || code == 1004) {
                        accessible.set(false);
                    }
                    callback.onError("加载失败，点击重试");
                }
            });
        };
        context.startActivity(new Intent(context, PreviewMediaActivity.class));
    }

    /**
     * Attachments inside each message are walked from last to first, so they continue the
     * newest-first order of the messages. Entries with an empty URL are skipped, as are entries
     * whose type is not image or video (compared ignoring case). A key seen before, for example
     * when the same message appears twice, is also skipped. A missing thumbnail URL falls back to
     * the media URL.
     */
    private static List<PreviewMediaVM.MediaData> convert(List<CustomerServiceRepository.AuditMessage> messages) {
        List<PreviewMediaVM.MediaData> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (CustomerServiceRepository.AuditMessage message : messages) {
            if (message.content == null) {
                continue;
            }
            List<CustomerServiceRepository.AuditMedia> mediaList = AuditAttachmentContent.media(message.content);
            for (int index = mediaList.size() - 1; index >= 0; index--) {
                CustomerServiceRepository.AuditMedia media = mediaList.get(index);
                if (TextUtils.isEmpty(media.url)) {
                    continue;
                }
                String mediaType = media.type;
                if (!"image".equalsIgnoreCase(mediaType) && !"video".equalsIgnoreCase(mediaType)) {
                    continue;
                }
                String key = message.messageID + ":" + index;
                if (!seen.add(key)) {
                    continue;
                }
                PreviewMediaVM.MediaData data = new PreviewMediaVM.MediaData(key);
                data.mediaUrl = Constants.resolveAssetUrl(media.url);
                data.thumbnail = Constants.resolveAssetUrl(TextUtils.isEmpty(media.thumbnailURL) ? media.url : media.thumbnailURL);
                data.isVideo = "video".equalsIgnoreCase(mediaType);
                data.sendTime = message.sentAt;
                result.add(data);
            }
        }
        return result;
    }
}
