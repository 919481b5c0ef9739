package io.openim.android.ouicore.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alibaba.fastjson2.JSONObject;

import org.junit.Test;

/** What an edit may submit: a changed text, or an uploaded picture bound to the opened revision. */
public class AuditMessageEditTest {
    private static CustomerServiceRepository.AuditMessage message(int contentType, String text) {
        CustomerServiceRepository.AuditMessage message = new CustomerServiceRepository.AuditMessage();
        message.conversationID = "si_1001_1003";
        message.messageID = "s-1";
        message.contentType = contentType;
        message.editCount = 2;
        message.content = new CustomerServiceRepository.AuditContent();
        message.content.text = text;
        return message;
    }

    private static void refused(Runnable submission) {
        try {
            submission.run();
            fail("refused");
        } catch (IllegalArgumentException expected) {
            // refused as it should be
        }
    }

    @Test
    public void textEditNeedsNewTextAndCarriesTheOpenedRevision() {
        CustomerServiceRepository.AuditMessage text = message(101, "Hello");
        AuditMessageEdit.Snapshot opened = new AuditMessageEdit.Snapshot(text);
        refused(() -> AuditMessageEdit.submission(text, opened, "submit", " Hello ", null));
        refused(() -> AuditMessageEdit.submission(text, opened, "submit", "   ", null));
        JSONObject body = AuditMessageEdit.submission(text, opened, "submit", " Hello there ", null);
        assertEquals("Hello there", body.getString("text"));
        assertEquals(2, body.getIntValue("expectedEditCount"));
        // A message the recipient no longer sees, or one not yet stored, can't be edited.
        text.recipientView = "deleted";
        refused(() -> AuditMessageEdit.submission(text, opened, "submit", "Bye", null));
    }

    @Test
    public void pictureEditNeedsAnUploadedImage() {
        CustomerServiceRepository.AuditMessage picture = message(102, "");
        AuditMessageEdit.Snapshot opened = new AuditMessageEdit.Snapshot(picture);
        JSONObject image = new JSONObject().fluentPut("url", "https://127.0.0.1:1/object/a.png")
                .fluentPut("width", 10).fluentPut("height", 10).fluentPut("mediaType", "application/pdf");
        refused(() -> AuditMessageEdit.submission(picture, opened, "validate-only", null, image));
        image.put("mediaType", "image/png");
        assertEquals("validate-only", AuditMessageEdit.submission(picture, opened, "validate-only", null, image)
                .getString("mode"));
    }
}
