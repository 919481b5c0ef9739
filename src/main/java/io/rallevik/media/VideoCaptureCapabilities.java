package io.rallevik.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.PowerManager;
import android.util.Range;
import android.util.Size;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class VideoCaptureCapabilities {

    private VideoCaptureCapabilities() {
    }

    /**
     * Builds a capability map. "codec", "hot" and "modes" are always present. "deviceId" is added
     * only once a camera with the requested facing is found.
     */
    public static Map<String, Object> inspect(Context ctx, boolean preferFront) {
        final Map<String, Object> out = new HashMap<>();
        final List<Map<String, Object>> modes = new ArrayList<>();
        out.put("modes", modes);
        out.put("codec", "vp8");
        boolean hot = false;
        if (Build.VERSION.SDK_INT >= 29) {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // Only API 29 and later report thermal status. SEVERE or worse counts as hot.
            hot = pm != null && pm.getCurrentThermalStatus()
                    >= PowerManager.THERMAL_STATUS_SEVERE;
        }
        out.put("hot", hot);

        try {
            CameraManager manager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) {
                return out;
            }
            String id = null;
            CameraCharacteristics chars = null;
            // The first camera with the requested facing wins. Cameras with other facings are
            // never chosen.
            for (String candidate : manager.getCameraIdList()) {
                CameraCharacteristics candidateChars = manager.getCameraCharacteristics(candidate);
                Integer lens = candidateChars.get(CameraCharacteristics.LENS_FACING);
                int expected = preferFront
                        ? CameraCharacteristics.LENS_FACING_FRONT
                        : CameraCharacteristics.LENS_FACING_BACK;
                if (lens != null && lens == expected) {
                    id = candidate;
                    chars = candidateChars;
                    break;
                }
            }
            if (id == null) {
                return out;
            }
            out.put("deviceId", id);
            StreamConfigurationMap cfg = chars
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Range<Integer>[] fpsRanges = chars
                    .get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if (cfg == null || fpsRanges == null) {
                return out;
            }
            Size[] sizes = cfg.getOutputSizes(SurfaceTexture.class);
            if (sizes == null) {
                return out;
            }
            // Only codecs meant for normal use are listed.
            MediaCodecList codecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            MediaCodecInfo[] infos = codecs.getCodecInfos();

            // Candidate modes as {width, height, fps}.
            final int[][] ladder = new int[][]{
                    {1280, 720, 30}, {1280, 720, 24},
                    {640, 480, 30}, {1920, 1080, 30}
            };
            // Modes keep the ladder's order, so 1080p comes last even when supported.
            for (int[] step : ladder) {
                int width = step[0];
                int height = step[1];
                int fps = step[2];
                if (hot && fps > 30) {
                    continue;
                }
                boolean cameraOk = false;
                for (Size size : sizes) {
                    if (size.getWidth() != width || size.getHeight() != height) {
                        continue;
                    }
                    // The sensor must deliver a frame at least once per fps interval (ns).
                    long duration = cfg.getOutputMinFrameDuration(SurfaceTexture.class, size);
                    // At 30 fps the limit is 33_333_333 + 1 ns. The extra nanosecond absorbs the
                    // rounding from integer division.
                    if (duration > (1_000_000_000L / fps) + 1) {
                        continue;
                    }
                    // Any one AE range that contains fps is enough.
                    for (Range<Integer> range : fpsRanges) {
                        if (range.contains(fps)) {
                            cameraOk = true;
                        }
                    }
                }
                if (!cameraOk) {
                    continue;
                }
                // A mode also needs one encoder that accepts this exact size and rate for VP8.
                boolean codecOk = false;
                for (MediaCodecInfo info : infos) {
                    if (!info.isEncoder()) {
                        continue;
                    }
                    // Below API 29 every encoder counts as software.
                    boolean hardware = Build.VERSION.SDK_INT >= 29
                            && info.isHardwareAccelerated();
                    boolean softwareOk = fps <= 30;
                    if (!hardware && !softwareOk) {
                        continue;
                    }
                    // Encoders without VP8 throw IllegalArgumentException here and simply count as
                    // unsupported.
                    try {
                        MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(
                                MediaFormat.MIMETYPE_VIDEO_VP8).getVideoCapabilities();
                        if (caps != null && caps.areSizeAndRateSupported(width, height, fps)) {
                            codecOk = true;
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                if (!codecOk) {
                    continue;
                }
                final Map<String, Object> mode = new HashMap<>();
                mode.put("width", width);
                mode.put("height", height);
                mode.put("fps", fps);
                modes.add(mode);
            }
        } catch (Exception ignored) {
            // Any failure drops every mode, so a partial list is never reported. "deviceId" and
            // "hot" may still be set.
            modes.clear();
        }
        return out;
    }
}
