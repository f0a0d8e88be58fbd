/*
 * Offers two independent entry points. trimVideo copies the compressed samples of every track from
 * a start time into a new MP4 without re-encoding. composeVideo lays the cells out on a timeline
 * and redraws the whole collage at a fixed frame rate into one reused bitmap. Each frame goes to a
 * FrameSink, either the GIF writer or the jcodec H.264 encoder. Video cells take their pictures
 * from a MediaMetadataRetriever and other cells from the cell view; retrievers are released after
 * rendering on every outcome.
 */
package com.syneno.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import com.syneno.bean.ExportOption;

import org.jcodec.api.android.AndroidSequenceEncoder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Video work of the collage editor: cutting a video short, and composing an animated collage into
 * an MP4 (H.264, no sound) or a GIF. A composed frame is the background, then each cell's frame
 * at that time clipped to the cell, then the overlay (stickers, text, doodle).
 */
public final class VideoEditWrapUtil {
    private static final int MP4_FPS = 25;
    private static final int GIF_FPS = 10;
    private static final int MP4_LONG_SIDE = 1280;
    private static final int GIF_LONG_SIDE = 480;

    private VideoEditWrapUtil() {
    }

    /**
     * Copies seconds seconds of src from startSec on into dest, every track unchanged.
     */
    public static boolean trimVideo(String src, String dest, int startSec, int seconds) {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(src);
            muxer = new MediaMuxer(dest, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] tracks = new int[extractor.getTrackCount()];
            // The sample buffer is at least 1 MiB and grows to the largest maximum input size any
            // track declares, so a sample of the declared size fits.
            int bufferSize = 1 << 20;
            for (int i = 0; i < tracks.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                extractor.selectTrack(i);
                tracks[i] = muxer.addTrack(format);
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
            }
            // Example: startSec 5 and seconds 3 give 5,000,000 to 8,000,000 µs. A key frame at 4.2
            // s is written at time 0, and a sample at exactly 8 s is still copied.
            long startUs = startSec * 1000000L;
            long endUs = startUs + seconds * 1000000L;
            // Seeking to the previous sync sample makes the copy start on a key frame. Samples
            // before startUs then get time 0 through the clamp below.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                info.size = extractor.readSampleData(buffer, 0);
                long time = extractor.getSampleTime();
                // A negative size means end of stream. The first sample past endUs, from any
                // track, ends the copy.
                if (info.size < 0 || time > endUs) {
                    break;
                }
                info.offset = 0;
                info.presentationTimeUs = Math.max(time - startUs, 0);
                // Only the extractor's sync flag is carried over, as the muxer's key-frame flag.
                info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                        ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                muxer.writeSampleData(tracks[extractor.getSampleTrackIndex()], buffer, info);
                extractor.advance();
            }
            muxer.stop();
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Release runs on every path, and a failing muxer release is ignored so it cannot
            // replace the returned result.
            extractor.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    /**
     * Writes the collage to mp4Path, or to gifPath when asGif. inOrder plays the cells one after
     * another, otherwise together; a cell that is not playing shows its first or last frame.
     * drawBg false means bg is one plain colour. A failure leaves no output file behind.
     */
    public static boolean composeVideo(Bitmap bg, Bitmap overlay, boolean inOrder, ArrayList<VideoSegment> segments,
                                       String mp4Path, String gifPath, boolean drawBg, boolean asGif,
                                       ExportOption option, boolean includeBackground) {
        // An export option of type GIF forces GIF output; a null option leaves asGif as passed.
        asGif = asGif || (option != null && option.getType() == ExportOption.TYPE_GIF);
        long total = 0;
        long[] starts = new long[segments.size()];
        // Durations 3000, 0 and 2000 ms give starts 0, 3000 and 3000 and a total of 5000 in order.
        // Played together, every start is 0 and the total is 3000.
        for (int i = 0; i < segments.size(); i++) {
            long duration = segments.get(i).duration;
            starts[i] = inOrder ? total : 0;
            total = inOrder ? total + duration : Math.max(total, duration);
        }
        int fps = asGif ? GIF_FPS : MP4_FPS;
        // The long side is capped at 480 px for GIF or 1280 px for MP4 and is never enlarged; both
        // sides are then floored to a multiple of 16, with 16 as the minimum. Example: a 1080x1920
        // background gives 720x1280 for MP4; for GIF the scale is 0.25, so 270 is floored to 256
        // and the size is 256x480.
        float scale = Math.min(1.0F, (asGif ? GIF_LONG_SIDE : MP4_LONG_SIDE)
                / (float) Math.max(bg.getWidth(), bg.getHeight()));
        int width = Math.max((int) (bg.getWidth() * scale) / 16 * 16, 16);
        int height = Math.max((int) (bg.getHeight() * scale) / 16 * 16, 16);
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        // Drawing happens in background pixel coordinates, and this scale maps them onto the
        // frame. Segment matrices, clips and the overlay must therefore use the background's size.
        canvas.scale(width / (float) bg.getWidth(), height / (float) bg.getHeight());
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        List<MediaMetadataRetriever> retrievers = openRetrievers(segments);
        String path = asGif ? gifPath : mp4Path;
        FrameSink sink = null;
        try {
            sink = asGif ? new GifSink(path, width, height, fps) : new Mp4Sink(path, fps);
            // At least one frame is written, so an all-still collage with a total of 0 still gives
            // a one-frame file. 5000 ms at 25 fps gives 125 frames.
            int frames = (int) Math.max(1, total * fps / 1000);
            for (int n = 0; n < frames; n++) {
                // Times come from the frame number rather than being added up, so they do not
                // drift: frame 3 at 10 fps is 300 ms.
                long time = n * 1000L / fps;
                if (drawBg) {
                    canvas.drawBitmap(bg, 0, 0, paint);
                } else {
                    // Without drawBg, the background's top-left pixel colour fills the frame.
                    canvas.drawColor(bg.getPixel(0, 0));
                }
                for (int i = 0; i < segments.size(); i++) {
                    // retrievers.get(i) lines up with segment i because openRetrievers adds
                    // exactly one entry, possibly null, per segment.
                    drawSegment(canvas, segments.get(i), retrievers.get(i),
                            Math.min(Math.max(time - starts[i], 0), segments.get(i).duration), paint);
                }
                canvas.drawBitmap(overlay, 0, 0, paint);
                // The same bitmap is redrawn for the next frame, so each sink must consume it
                // within this call.
                sink.write(frame, n * 1000000L / fps);
            }
            sink.finish();
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            if (sink != null) {
                // abort closes the sink's output before the path is deleted.
                sink.abort();
            }
            new File(path).delete();
            return false;
        } finally {
            // Null slots belong to cells that are not videos.
            for (MediaMetadataRetriever retriever : retrievers) {
                if (retriever != null) {
                    try {
                        retriever.release();
                    } catch (IOException | RuntimeException ignored) {
                    }
                }
            }
        }
    }

    private static List<MediaMetadataRetriever> openRetrievers(List<VideoSegment> segments) {
        List<MediaMetadataRetriever> retrievers = new ArrayList<>();
        for (VideoSegment segment : segments) {
            MediaMetadataRetriever retriever = null;
            // Only bean type 4 gets a retriever on its file path; the other cells are drawn from
            // the cell view.
            if (segment.bean != null && segment.bean.type == 4) {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(segment.bean.path);
            }
            retrievers.add(retriever);
        }
        return retrievers;
    }

    private static void drawSegment(Canvas canvas, VideoSegment segment, MediaMetadataRetriever retriever,
                                    long time, Paint paint) {
        Bitmap poster = segment.getPoster();
        // The retriever takes microseconds, so the ms value is multiplied by 1000. OPTION_CLOSEST
        // asks for the frame nearest that time rather than the nearest sync frame.
        Bitmap picture = retriever != null
                ? retriever.getFrameAtTime(time * 1000L, MediaMetadataRetriever.OPTION_CLOSEST)
                : segment.item.getFrameBitmap(time);
        // A missing frame falls back to the poster. With no poster, the cell is skipped and the
        // background shows through.
        if (picture == null) {
            picture = poster;
        }
        if (picture == null || poster == null) {
            return;
        }
        Matrix matrix = new Matrix();
        // segment.matrix is built for the poster's size, so the picture is first scaled to that
        // size: a 1920x1080 frame with a 960x540 poster is halved before the cell matrix applies.
        matrix.setScale(poster.getWidth() / (float) picture.getWidth(), poster.getHeight() / (float) picture.getHeight());
        matrix.postConcat(segment.matrix);
        // save and restore keep the clip to this cell, so later cells and the overlay are not
        // clipped by it.
        canvas.save();
        canvas.clipPath(segment.clip);
        canvas.drawBitmap(picture, matrix, paint);
        canvas.restore();
    }

    /**
     * composeVideo calls write once per frame, finish once on success and abort once on failure.
     */
    private interface FrameSink {
        void write(Bitmap frame, long timeUs) throws IOException;

        void finish() throws IOException;

        void abort();
    }

    private static class GifSink implements FrameSink {
        private final GifWriter writer;
        private final int delay;

        GifSink(String path, int width, int height, int fps) throws IOException {
            writer = new GifWriter(path, width, height);
            // 1000 / fps is 100 ms at 10 fps, which GifWriter stores as 10 hundredths.
            delay = 1000 / fps;
        }

        @Override
        public void write(Bitmap frame, long timeUs) throws IOException {
            writer.addFrame(frame, delay);
        }

        @Override
        public void finish() throws IOException {
            writer.finish();
        }

        @Override
        public void abort() {
            try {
                // Finishing writes the trailer and closes the stream before composeVideo deletes
                // the file. A second error is ignored because the export has already failed.
                writer.finish();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * H.264 in MP4 through jcodec.
     */
    private static class Mp4Sink implements FrameSink {
        private final AndroidSequenceEncoder encoder;

        Mp4Sink(String path, int fps) throws IOException {
            // Frame timing comes from the fps given here, one frame per encodeImage call.
            encoder = AndroidSequenceEncoder.createSequenceEncoder(new File(path), fps);
        }

        @Override
        public void write(Bitmap frame, long timeUs) throws IOException {
            encoder.encodeImage(frame);
        }

        @Override
        public void finish() throws IOException {
            encoder.finish();
        }

        @Override
        public void abort() {
            try {
                // Finishing closes the output before composeVideo deletes it, and a second failure
                // is ignored.
                encoder.finish();
            } catch (IOException ignored) {
            }
        }
    }
}
