// Stand-in for LiveKit's audio handling (io.livekit.android.audio): AudioSwitchHandler routes call
// audio through Twilio's AudioSwitch (com.twilio:audioswitch, the library the SDK uses for this),
// started while the stand-in Room is connected; AudioProcessingController takes the voice
// processing switch, which has no audio to act on here.
package io.livekit.android.audio

import android.content.Context
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch
import java.util.concurrent.CopyOnWriteArrayList

class AudioSwitchHandler internal constructor(private val context: Context) {
    private val listeners = CopyOnWriteArrayList<(List<AudioDevice>, AudioDevice?) -> Unit>()
    @Volatile
    private var audioSwitch: AudioSwitch? = null

    val selectedAudioDevice: AudioDevice?
        get() = audioSwitch?.selectedAudioDevice

    val availableAudioDevices: List<AudioDevice>
        get() = audioSwitch?.availableAudioDevices.orEmpty()

    fun selectDevice(device: AudioDevice) {
        audioSwitch?.selectDevice(device)
    }

    fun registerAudioDeviceChangeListener(listener: (List<AudioDevice>, AudioDevice?) -> Unit) {
        listeners += listener
    }

    fun unregisterAudioDeviceChangeListener(listener: (List<AudioDevice>, AudioDevice?) -> Unit) {
        listeners -= listener
    }

    internal fun start() {
        if (audioSwitch != null) return
        audioSwitch = AudioSwitch(context).also { switch ->
            switch.start { devices, selected -> listeners.forEach { it(devices, selected) } }
            switch.activate()
        }
    }

    internal fun stop() {
        val switch = audioSwitch ?: return
        audioSwitch = null
        switch.deactivate()
        switch.stop()
    }
}

class AudioProcessingController internal constructor() {
    /** No audio is captured in the stand-in, so there is no processing to switch. */
    fun setVoiceProcessingEnabled(enabled: Boolean) {}
}
