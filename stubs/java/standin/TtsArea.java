// Stand-in for the business server's text-to-speech API: the voices and styles of the seed's "tts"
// section, and speech made from text. The stand-in can't speak: it renders one short tone per
// character (pitched by the voice, timed by the speed) into a WAV file kept in object storage;
// the same request again gives the stored file, marked cached.
package standin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

final class TtsArea implements Router.Area {
    private static final int SAMPLE_RATE = 16_000;
    private static final int MAX_TEXT = 500;

    @Override
    public void register(Router router) {
        router.getJson("/chat/tts/voices", call -> {
            call.chatSession();
            JSONObject tts = tts(call.state);
            JSONArray voices = new JSONArray();
            for (int i = 0; i < tts.getJSONArray("voices").size(); i++) {
                JSONObject seeded = tts.getJSONArray("voices").getJSONObject(i);
                JSONObject voice = new JSONObject();
                voice.put("voiceID", seeded.getString("voiceID"));
                voice.put("name", seeded.getString("name"));
                voice.put("isDefault", seeded.getString("voiceID").equals(tts.getString("defaultVoiceID")));
                voices.add(voice);
            }
            JSONObject data = new JSONObject();
            data.put("defaultVoiceID", tts.getString("defaultVoiceID"));
            data.put("defaultStylePreset", tts.getString("defaultStylePreset"));
            data.put("voices", voices);
            data.put("styles", tts.getJSONArray("styles"));
            return data;
        });
        router.post("/chat/tts/generate", this::generate);
    }

    private Object generate(Call call) {
        call.chatSession();
        JSONObject body = call.json();
        JSONObject tts = tts(call.state);
        String text = body.getString("text") == null ? "" : body.getString("text").trim();
        if (text.isEmpty() || text.length() > MAX_TEXT) throw new ApiError(1001, "ArgsError");
        String voiceID = body.getString("voiceID");
        if (voiceID == null || voiceID.isEmpty()) voiceID = tts.getString("defaultVoiceID");
        JSONObject voice = null;
        for (int i = 0; i < tts.getJSONArray("voices").size(); i++) {
            JSONObject seeded = tts.getJSONArray("voices").getJSONObject(i);
            if (voiceID.equals(seeded.getString("voiceID"))) voice = seeded;
        }
        if (voice == null) throw new ApiError(1004, "RecordNotFoundError");
        String style = body.getString("stylePreset");
        if (style == null || style.isEmpty()) style = tts.getString("defaultStylePreset");
        if (!styles(tts).contains(style)) throw new ApiError(1001, "ArgsError");
        float speed = body.containsKey("speed") ? body.getFloatValue("speed") : 1f;
        if (speed < 0.5f || speed > 2f) throw new ApiError(1001, "ArgsError");

        String key = State.md5(voiceID + "\u0000" + style + "\u0000" + speed + "\u0000" + text);
        synchronized (call.state) {
            JSONObject generated = tts.getJSONObject("generated");
            if (generated == null) {
                generated = new JSONObject();
                tts.put("generated", generated);
            }
            JSONObject audio = generated.getJSONObject(key);
            boolean cached = audio != null;
            if (!cached) {
                byte[] wav = render(text, voice.getIntValue("pitchHz"), speed);
                String fileName = "tts-" + key.substring(0, 12) + ".wav";
                String object = call.state.storeObject(fileName, "audio/wav", wav);
                audio = new JSONObject();
                audio.put("provider", "standin");
                audio.put("url", "https://" + call.requestedHost() + "/object/" + object);
                audio.put("fileName", fileName);
                audio.put("contentType", "audio/wav");
                audio.put("text", text);
                audio.put("voiceID", voiceID);
                audio.put("stylePreset", style);
                audio.put("modelID", tts.getString("modelID"));
                audio.put("outputFormat", "wav_" + SAMPLE_RATE);
                audio.put("speed", speed);
                audio.put("size", wav.length);
                generated.put(key, audio);
            }
            JSONObject answer = new JSONObject(audio);
            answer.put("cached", cached);
            return answer;
        }
    }

    private static JSONObject tts(State state) {
        synchronized (state) {
            JSONObject tts = state.data.getJSONObject("tts");
            if (tts == null) throw new ApiError(1004, "RecordNotFoundError");
            return tts;
        }
    }

    /** The presets of the seeded styles: a plain value, or an object's first preset key. */
    private static java.util.List<String> styles(JSONObject tts) {
        java.util.List<String> presets = new java.util.ArrayList<>();
        JSONArray styles = tts.getJSONArray("styles");
        for (int i = 0; i < styles.size(); i++) {
            Object style = styles.get(i);
            if (style instanceof JSONObject) {
                for (String field : new String[] {"stylePreset", "preset", "key", "code", "id"}) {
                    String value = ((JSONObject) style).getString(field);
                    if (value != null && !value.isEmpty()) {
                        presets.add(value);
                        break;
                    }
                }
            } else if (style != null) {
                presets.add(style.toString());
            }
        }
        return presets;
    }

    /** 16-bit mono PCM in a WAV file: per character a tone of 120 ms / speed, then a 30 ms pause. */
    private static byte[] render(String text, int pitchHz, float speed) {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        int toneSamples = Math.round(SAMPLE_RATE * 0.12f / speed);
        int pauseSamples = Math.round(SAMPLE_RATE * 0.03f / speed);
        text.codePoints().forEach(codePoint -> {
            boolean silent = Character.isWhitespace(codePoint);
            double frequency = pitchHz * (1 + (codePoint % 12) / 24.0);
            for (int i = 0; i < toneSamples + pauseSamples; i++) {
                double envelope = i < toneSamples && !silent ? Math.sin(Math.PI * i / toneSamples) : 0;
                short sample = (short) Math.round(envelope * 0.3 * Short.MAX_VALUE
                        * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE));
                pcm.write(sample & 0xFF);
                pcm.write((sample >> 8) & 0xFF);
            }
        });
        byte[] data = pcm.toByteArray();
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(wav, 36 + data.length);
        wav.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(wav, 16);
        writeShort(wav, 1);
        writeShort(wav, 1);
        writeInt(wav, SAMPLE_RATE);
        writeInt(wav, SAMPLE_RATE * 2);
        writeShort(wav, 2);
        writeShort(wav, 16);
        wav.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(wav, data.length);
        wav.writeBytes(data);
        return wav.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        writeShort(out, value & 0xFFFF);
        writeShort(out, (value >>> 16) & 0xFFFF);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }
}
