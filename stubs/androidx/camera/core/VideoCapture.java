// Stand-in for CameraX (androidx.camera.core): the video use case. While bound, startRecording notes the time and
// stopRecording writes an MP4 of the stand-in camera's frame (one Motion-JPEG sample as long as the recording, no
// sound) off the main thread, then calls the listener on the main thread.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class VideoCapture extends UseCase {

    public enum UseCaseError {
        UNKNOWN_ERROR, ENCODER_ERROR, MUXER_ERROR, RECORDING_IN_PROGRESS
    }

    public interface OnVideoSavedListener {
        void onError(UseCaseError error, String message, Throwable cause);

        void onVideoSaved(File file);
    }

    public static final class Metadata {
    }

    private final VideoCaptureConfig config;
    private File file;
    private OnVideoSavedListener listener;
    private long startedAt;

    public VideoCapture(VideoCaptureConfig config) {
        super(config.lens, config.listener);
        this.config = config;
    }

    public void setTargetRotation(int rotation) {
        config.rotation = rotation;
    }

    public void startRecording(File file, OnVideoSavedListener listener, Metadata metadata) {
        if (!CameraX.isBound(this)) {
            MAIN.post(() -> listener.onError(UseCaseError.UNKNOWN_ERROR, "Not bound to a camera", null));
        } else if (this.file != null) {
            MAIN.post(() -> listener.onError(UseCaseError.RECORDING_IN_PROGRESS, "It is still in video recording!", null));
        } else {
            this.file = file;
            this.listener = listener;
            startedAt = SystemClock.uptimeMillis();
        }
    }

    public void stopRecording() {
        File out = file;
        OnVideoSavedListener target = listener;
        if (out == null) return;
        file = null;
        listener = null;
        int duration = (int) Math.max(1, SystemClock.uptimeMillis() - startedAt);
        ImageCapture.IO.execute(() -> {
            try {
                writeMp4(out, duration);
                MAIN.post(() -> target.onVideoSaved(out));
            } catch (IOException e) {
                MAIN.post(() -> target.onError(UseCaseError.MUXER_ERROR, "Failed to write " + out, e));
            }
        });
    }

    @Override
    void onUnbind() {
        stopRecording();
        super.onUnbind();
    }

    /**
     * One JPEG frame stands for the whole clip, with no sound, unlike CameraX, which encodes
     * camera frames to H.264 with AAC audio and muxes them with MediaMuxer.
     */
    private void writeMp4(File out, int durationMs) throws IOException {
        Bitmap frame = CameraX.frame(config.aspect);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        int w = frame.getWidth(), h = frame.getHeight();
        frame.recycle();
        byte[] ftyp = box("ftyp", bytes("isom"), ints(0x200), bytes("isommp41"));
        byte[] mdat = box("mdat", jpeg.toByteArray());
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, durationMs, 0x10000), shorts(0x100, 0), ints(0, 0), ints(matrix),
                ints(0, 0, 0, 0, 0, 0, 2));
        byte[] tkhd = box("tkhd", ints(3, 0, 0, 1, 0, durationMs, 0, 0), shorts(0, 0, 0, 0), ints(matrix),
                ints(w << 16, h << 16));
        byte[] mdhd = box("mdhd", ints(0, 0, 0, 1000, durationMs), shorts(0x55c4, 0));
        byte[] hdlr = box("hdlr", ints(0, 0), bytes("vide"), ints(0, 0, 0), bytes("VideoHandler\0"));
        byte[] sampleEntry = box("jpeg", new byte[6], shorts(1, 0, 0), ints(0, 0, 0), shorts(w, h),
                ints(0x480000, 0x480000, 0), shorts(1), new byte[32], shorts(0x18, -1));
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), sampleEntry), box("stts", ints(0, 1, 1, durationMs)),
                box("stsc", ints(0, 1, 1, 1, 1)), box("stsz", ints(0, 0, 1, jpeg.size())),
                box("stco", ints(0, 1, ftyp.length + 8)));
        byte[] minf = box("minf", box("vmhd", ints(1), shorts(0, 0, 0, 0)),
                box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
        byte[] moov = box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, minf)));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            stream.write(ftyp);
            stream.write(mdat);
            stream.write(moov);
        }
    }

    private static byte[] box(String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) body.write(part);
        ByteArrayOutputStream box = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(box);
        data.writeInt(body.size() + 8);
        data.write(bytes(type));
        body.writeTo(data);
        return box.toByteArray();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] ints(int... values) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        for (int value : values) data.writeInt(value);
        return out.toByteArray();
    }

    private static byte[] shorts(int... values) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        for (int value : values) data.writeShort(value);
        return out.toByteArray();
    }
}
