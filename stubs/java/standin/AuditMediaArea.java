// Stand-in for the audit console's media: the seed's "auditMedia" conversations (images, a video,
// voice messages, and a burst of photos expanded into single image messages on first use), the
// media files their messages name (made here at start: PNG pictures, WAV voice recordings, and a
// video file that carries no decodable frames), and the speech-to-text service of the audit API,
// which "hears" a voice file as the transcript the seed gives for it.
package standin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.imageio.ImageIO;

final class AuditMediaArea implements Router.Area {
    private static final String BASE = "/chat/customer_service/message_audit/";

    @Override
    public void register(Router router) {
        picture(router, "harbour.png", 0x3A7BD5, 320, 240);
        picture(router, "receipt.png", 0xE0A43A, 240, 320);
        picture(router, "street.png", 0x4CAF7A, 320, 200);
        picture(router, "clip-poster.png", 0x6A4CAF, 320, 180);
        picture(router, "burst.png", 0xC0504D, 160, 120);
        voice(router, "voice-parcel.wav", 2, 440);
        voice(router, "voice-address.wav", 3, 330);
        byte[] video = videoPlaceholder();
        router.get("/object/seed/clip.mp4", call -> call.respond(200, "video/mp4", video));
        router.post(BASE + "voice/transcribe", this::transcribe);
    }

    /** The seed's media conversations, with photo bursts expanded into their messages once. */
    static List<JSONObject> conversations(State state) {
        List<JSONObject> found = new ArrayList<>();
        JSONObject section = state.data.getJSONObject("auditMedia");
        JSONArray conversations = section == null ? null : section.getJSONArray("conversations");
        if (conversations == null) return found;
        for (int i = 0; i < conversations.size(); i++) {
            JSONObject conversation = conversations.getJSONObject(i);
            JSONObject burst = (JSONObject) conversation.remove("photoBurst");
            if (burst != null) expand(conversation, burst);
            found.add(conversation);
        }
        return found;
    }

    /** count image messages from sendID, one every intervalMs from startTime, all showing url. */
    private static void expand(JSONObject conversation, JSONObject burst) {
        JSONArray messages = MessageAuditArea.messagesOf(conversation);
        String id = conversation.getString("conversationID");
        for (int i = 1; i <= burst.getIntValue("count"); i++) {
            long time = burst.getLongValue("startTime") + (i - 1) * burst.getLongValue("intervalMs");
            JSONObject message = new JSONObject();
            message.put("clientMsgID", "c-" + id + "-burst-" + i);
            message.put("serverMsgID", "s-" + id + "-burst-" + i);
            message.put("sendID", burst.getString("sendID"));
            message.put("recvID", burst.getString("recvID"));
            message.put("sessionType", 1);
            message.put("contentType", 102);
            message.put("msgFrom", 100);
            message.put("status", 2);
            message.put("createTime", time);
            message.put("sendTime", time);
            message.put("pictureElem", new JSONObject().fluentPut("sourcePicture",
                    new JSONObject().fluentPut("url", burst.getString("url"))));
            messages.add(message);
        }
        conversation.put("messages", messages);
    }

    /** {"status": "completed", "text"} for a voice message whose file the seed transcribes, else "failed". */
    private Object transcribe(Call call) {
        JSONObject body = call.json();
        synchronized (call.state) {
            MessageAuditArea.auditor(call, null);
            JSONObject conversation = MessageAuditArea.conversation(call.state, body.getString("conversationID"));
            String messageID = body.getString("messageID");
            for (Object item : MessageAuditArea.messagesOf(conversation)) {
                JSONObject message = (JSONObject) item;
                if (!Objects.equals(messageID, message.getString("serverMsgID"))
                        && !Objects.equals(messageID, message.getString("clientMsgID"))) continue;
                JSONObject sound = message.getJSONObject("soundElem");
                if (message.getIntValue("contentType") != 103 || sound == null) throw new ApiError(1001, "ArgsError");
                JSONObject section = call.state.data.getJSONObject("auditMedia");
                JSONObject transcripts = section == null ? null : section.getJSONObject("transcripts");
                String text = transcripts == null ? null : transcripts.getString(sound.getString("sourceUrl"));
                JSONObject data = new JSONObject();
                data.put("status", text == null ? "failed" : "completed");
                data.put("text", text == null ? "" : text);
                return data;
            }
            throw new ApiError(1004, "RecordNotFound");
        }
    }

    /** A picture of the colour with a lighter diagonal band, so scaled copies look alike. */
    private static void picture(Router router, String name, int rgb, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(rgb));
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(new Color(rgb).brighter());
        graphics.fillPolygon(new int[]{0, width / 3, width, width - width / 3},
                new int[]{height, height, 0, 0}, 4);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        byte[] png = out.toByteArray();
        router.get("/object/seed/" + name, call -> call.respond(200, "image/png", png));
    }

    /** A mono 8 kHz 16-bit PCM WAV of a tone lasting the given seconds. */
    private static void voice(Router router, String name, int seconds, int hertz) {
        int rate = 8000;
        int samples = rate * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (Math.sin(2 * Math.PI * hertz * i / rate) * 8000));
        }
        byte[] bytes = wav.array();
        router.get("/object/seed/" + name, call -> call.respond(200, "audio/wav", bytes));
    }

    /** An MP4 file type box and an empty media data box: a video file without frames. */
    private static byte[] videoPlaceholder() {
        ByteBuffer mp4 = ByteBuffer.allocate(32 + 8).order(ByteOrder.BIG_ENDIAN);
        mp4.putInt(32).put("ftyp".getBytes(StandardCharsets.US_ASCII)).put("isom".getBytes(StandardCharsets.US_ASCII))
                .putInt(0x200).put("isomiso2avc1mp41".getBytes(StandardCharsets.US_ASCII));
        mp4.putInt(8).put("mdat".getBytes(StandardCharsets.US_ASCII));
        return mp4.array();
    }
}
