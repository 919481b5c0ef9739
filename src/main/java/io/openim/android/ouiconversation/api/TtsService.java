/*
 * Retrofit interface for a text-to-speech backend, plus parsers that turn its JSON replies into
 * plain payload objects. Callers get a raw ResponseBody Observable from getVoices or generate and
 * map it through turnVoices or turnAudio. Both parsers read the body as text, pass the parsed
 * object through requireData, which throws on a non-zero errCode and unwraps "data", and then copy
 * the fields out.
 */
package io.openim.android.ouiconversation.api;

import android.text.TextUtils;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.net.RXRetrofit.Exception.RXRetrofitException;
import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface TtsService {
    /**
     * Returns the raw body; map it with turnVoices to get a VoicesPayload.
     */
    @GET("tts/voices")
    Observable<ResponseBody> getVoices();

    /**
     * The caller builds the request body; map the reply with turnAudio.
     */
    @POST("tts/generate")
    Observable<ResponseBody> generate(@Body RequestBody body);

    /**
     * Parses the voices reply. Voice entries that are null are skipped, and style entries may be
     * objects or bare values.
     */
    static Function<ResponseBody, VoicesPayload> turnVoices() {
        return responseBody -> {
            // string() consumes the response body, so each ResponseBody can be parsed only once.
            JSONObject payload = requireData(JSONObject.parseObject(responseBody.string()));
            VoicesPayload voicesPayload = new VoicesPayload();
            voicesPayload.defaultVoiceID = payload.getString("defaultVoiceID");
            voicesPayload.defaultStylePreset = payload.getString("defaultStylePreset");
            voicesPayload.voices = new ArrayList<>();
            voicesPayload.styles = new ArrayList<>();
            JSONArray voices = payload.getJSONArray("voices");
            if (voices != null) {
                for (int i = 0; i < voices.size(); i++) {
                    JSONObject item = voices.getJSONObject(i);
                    if (item == null) continue;
                    Voice voice = new Voice();
                    voice.voiceID = item.getString("voiceID");
                    voice.name = item.getString("name");
                    voice.isDefault = item.getBooleanValue("isDefault");
                    voicesPayload.voices.add(voice);
                }
            }

            JSONArray styles = payload.getJSONArray("styles");
            if (styles != null) {
                for (int i = 0; i < styles.size(); i++) {
                    Object item = styles.get(i);
                    Style style = new Style();
                    if (item instanceof JSONObject) {
                        JSONObject styleJson = (JSONObject) item;
                        // Several key names are accepted for the preset, and the first non-empty
                        // one wins: stylePreset, then preset, key, code and id.
                        style.stylePreset = firstNonEmpty(
                                styleJson.getString("stylePreset"),
                                styleJson.getString("preset"),
                                styleJson.getString("key"),
                                styleJson.getString("code"),
                                styleJson.getString("id")
                        );
                        // When no label key is present the label comes from the preset. For
                        // example, {"key":"gentle"} gets preset "gentle" and its fixed label,
                        // while {"key":"x","name":""} gets preset "x" and label "x".
                        style.label = firstNonEmpty(
                                styleJson.getString("label"),
                                styleJson.getString("name"),
                                styleJson.getString("title"),
                                styleJson.getString("text"),
                                defaultStyleLabel(style.stylePreset)
                        );
                    } else if (item != null) {
                        // A bare entry such as the string "lively" becomes its own preset.
                        style.stylePreset = item.toString();
                        style.label = defaultStyleLabel(style.stylePreset);
                    }
                    // Entries with no usable preset, including null items and objects with none of
                    // the preset keys, are dropped from the list.
                    if (TextUtils.isEmpty(style.stylePreset)) {
                        continue;
                    }
                    if (TextUtils.isEmpty(style.label)) {
                        style.label = style.stylePreset;
                    }
                    voicesPayload.styles.add(style);
                }
            }
            return voicesPayload;
        };
    }

    static Function<ResponseBody, AudioPayload> turnAudio() {
        return responseBody -> {
            // A missing field leaves a null string, and missing numbers and flags read as 0 or
            // false through the *Value getters.
            JSONObject payload = requireData(JSONObject.parseObject(responseBody.string()));
            AudioPayload audio = new AudioPayload();
            audio.provider = payload.getString("provider");
            audio.url = payload.getString("url");
            audio.fileName = payload.getString("fileName");
            audio.contentType = payload.getString("contentType");
            audio.text = payload.getString("text");
            audio.voiceID = payload.getString("voiceID");
            audio.stylePreset = payload.getString("stylePreset");
            audio.modelID = payload.getString("modelID");
            audio.outputFormat = payload.getString("outputFormat");
            audio.speed = payload.getFloatValue("speed");
            audio.size = payload.getLongValue("size");
            audio.cached = payload.getBooleanValue("cached");
            return audio;
        };
    }

    /**
     * Checks the common reply envelope. A missing errCode reads as 0 and counts as success. The
     * error message comes from errDlt, falling back to errMsg. A missing "data" gives an empty
     * object, so the parsers then return null fields and empty lists instead of failing.
     */
    static JSONObject requireData(JSONObject body) throws RXRetrofitException {
        if (body == null) throw new RXRetrofitException("Empty response body");
        int errCode = body.getIntValue("errCode");
        if (errCode != 0) {
            String message = body.getString("errDlt");
            if (TextUtils.isEmpty(message)) message = body.getString("errMsg");
            throw new RXRetrofitException(errCode, message);
        }
        JSONObject data = body.getJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    /**
     * Returns "" instead of null when every value is null or empty, so the result can always be
     * tested with TextUtils.isEmpty.
     */
    static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) return value;
        }
        return "";
    }

    /**
     * Gives fixed display labels for seven known presets; any other preset is returned unchanged
     * as its own label, and an empty or null one gives "".
     */
    static String defaultStyleLabel(String stylePreset) {
        if (TextUtils.isEmpty(stylePreset)) return "";
        switch (stylePreset) {
            case "gentle":
                return "温柔";
            case "natural":
                return "自然";
            case "lively":
                return "活泼";
            case "comfort":
                return "安慰";
            case "cool":
                return "高冷";
            case "emotional":
                return "情绪";
            case "flirty":
                return "暧昧";
            default:
                return stylePreset;
        }
    }

    class VoicesPayload {
        public String defaultVoiceID;
        public String defaultStylePreset;
        public List<Voice> voices = new ArrayList<>();
        public List<Style> styles = new ArrayList<>();
    }

    class Voice {
        public String voiceID;
        public String name;
        public boolean isDefault;
    }

    class Style {
        public String stylePreset;
        public String label;
    }

    class AudioPayload {
        public String provider;
        public String url;
        public String fileName;
        public String contentType;
        public String text;
        public String voiceID;
        public String stylePreset;
        public String modelID;
        public String outputFormat;
        public float speed;
        public long size;
        public boolean cached;
    }
}
