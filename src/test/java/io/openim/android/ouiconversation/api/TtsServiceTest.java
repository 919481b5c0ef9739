package io.openim.android.ouiconversation.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import io.openim.android.ouicore.StandInSession;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.net.RXRetrofit.Exception.RXRetrofitException;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.sdk.OpenIMClient;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.SharedStandIn;
import standin.StandIn;

/** Voices and speech from the business server's text-to-speech API, as the app reads them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class)
public class TtsServiceTest {
    private static StandIn server;

    /** Started from the first test, once Robolectric has put its TLS provider first. */
    private static void startServer() throws Exception {
        server = SharedStandIn.get();
    }

    @AfterClass
    public static void logout() {
        OpenIMClient.getInstance().logout(null);
    }

    @Before
    public void login() throws Exception {
        startServer();
        StandInSession.login("alice", "alice123");
    }

    /** Styles come as plain presets (with their default labels) or as objects with a label. */
    @Test
    public void voicesAndStylesAreRead() {
        TtsService.VoicesPayload voices = N.API(TtsService.class).getVoices().map(TtsService.turnVoices()).blockingFirst();
        assertEquals("warm", voices.defaultVoiceID);
        assertEquals("natural", voices.defaultStylePreset);
        assertEquals(2, voices.voices.size());
        assertTrue(voices.voices.get(0).isDefault);
        assertEquals("Bright", voices.voices.get(1).name);
        String[] styles = voices.styles.stream().map(style -> style.stylePreset + "=" + style.label).toArray(String[]::new);
        assertArrayEquals(new String[] {"natural=自然", "gentle=温柔", "cool=Cool"}, styles);
    }

    @Test
    public void speechIsMadeThenServedFromTheCache() throws Exception {
        TtsService.AudioPayload audio = generate("Hello there");
        assertEquals("bright", audio.voiceID);
        assertEquals("natural", audio.stylePreset);
        assertEquals(1.5f, audio.speed, 0f);
        assertFalse(audio.cached);
        byte[] file;
        try (InputStream in = new URL(audio.url).openStream()) {
            file = in.readAllBytes();
        }
        assertEquals(audio.size, file.length);
        assertEquals("RIFF", new String(Arrays.copyOf(file, 4), StandardCharsets.US_ASCII));

        TtsService.AudioPayload again = generate("Hello there");
        assertTrue(again.cached);
        assertEquals(audio.url, again.url);
    }

    @Test
    public void emptyTextIsRefusedWithTheServersCode() {
        try {
            generate("  ");
            fail("empty text is refused");
        } catch (RuntimeException e) {
            assertEquals(1001, ((RXRetrofitException) e.getCause()).errCode);
        }
    }

    private static TtsService.AudioPayload generate(String text) {
        return N.API(TtsService.class)
                .generate(new Parameter().add("text", text).add("voiceID", "bright").add("speed", 1.5).buildJsonBody())
                .map(TtsService.turnAudio())
                .blockingFirst();
    }
}
