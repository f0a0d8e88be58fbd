/*
 * Both methods fill a BitmapBean in place: updateMediaInfo asks MediaMetadataRetriever for size,
 * rotation and duration, and updateDuration walks a GIF's blocks through readGifDuration, summing
 * frame delays. Both swallow failures and leave the bean's old values.
 */
package com.syneno.media;

import android.media.MediaMetadataRetriever;

import com.syneno.bean.BitmapBean;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads size and length of a media file into its bean.
 */
public final class MediaInfoHelper {
    private MediaInfoHelper() {
    }

    /**
     * Width and height as shown (a 90 or 270 degree rotation swaps them) and duration in ms of a
     * video. Values that can not be read are left as they were.
     */
    public static void updateMediaInfo(BitmapBean bean) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(bean.path);
            int width = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH), bean.width);
            int height = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT), bean.height);
            // A missing or unreadable rotation counts as 0, so width and height are not swapped.
            int rotation = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION), 0);
            // Example: a 1920 x 1080 stream with rotation 90 gives width 1080 and height 1920;
            // rotation 180 keeps 1920 x 1080.
            bean.width = rotation % 180 == 0 ? width : height;
            bean.height = rotation % 180 == 0 ? height : width;
            bean.duration = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION), (int) bean.duration);
        } catch (RuntimeException e) {
            // When setDataSource fails, nothing has been written yet, so the bean keeps all its
            // old values.
            e.printStackTrace();
        } finally {
            // release sits in finally so the retriever is freed on every path; a failure of
            // release itself is ignored.
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    private static int parse(String value, int fallback) {
        try {
            // Surrounding blanks are trimmed, so " 90 " reads as 90; null or non-numeric text
            // gives the fallback.
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * The duration of a GIF: the sum of its frame delays in ms.
     */
    public static void updateDuration(BitmapBean bean) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(bean.path))) {
            // A file that is missing, too short or not a GIF throws IOException, leaving duration
            // unchanged.
            bean.duration = readGifDuration(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static long readGifDuration(InputStream input) throws IOException {
        DataInputStream in = new DataInputStream(input);
        byte[] header = new byte[13];
        // The 13 bytes are the GIF signature and version plus the logical screen descriptor, whose
        // packed flags are byte 10.
        in.readFully(header);
        if (header[0] != 'G' || header[1] != 'I' || header[2] != 'F') {
            throw new IOException("not a GIF");
        }
        if ((header[10] & 0x80) != 0) {
            // Bit 7 of the flags means a global colour table follows, of 2 << (flags & 7) entries
            // of 3 bytes each: low bits 7 give 256 entries, 768 bytes.
            in.skipBytes(3 * (2 << (header[10] & 7)));
        }
        long duration = 0;
        while (true) {
            int block = in.read();
            // 0x21 opens an extension; label 0xF9 is a graphic control extension, whose block-size
            // and flag bytes are skipped before the delay.
            if (block == 0x21) {
                int label = in.read();
                if (label == 0xF9) {
                    in.read();
                    in.read();
                    // The delay is little-endian in hundredths of a second; Java evaluates the
                    // left read() first, so bytes 0x0A, 0x00 give 10, i.e. 100 ms.
                    duration += 10L * (in.read() | (in.read() << 8));
                    // This skips the transparent colour index; skipSubBlocks then consumes this
                    // extension's zero terminator, or the whole data of other labels.
                    in.read();
                }
                skipSubBlocks(in);
            } else if (block == 0x2C) {
                byte[] descriptor = new byte[9];
                in.readFully(descriptor);
                if ((descriptor[8] & 0x80) != 0) {
                    in.skipBytes(3 * (2 << (descriptor[8] & 7)));
                }
                in.read();
                skipSubBlocks(in);
            } else {
                // Any other byte ends the scan, including the trailer and -1 at end of stream,
                // returning the delays summed so far.
                return duration;
            }
        }
    }

    private static void skipSubBlocks(DataInputStream in) throws IOException {
        int size;
        // Each sub-block starts with its length byte; 0 ends the chain, and -1 at end of stream
        // stops the loop too.
        while ((size = in.read()) > 0) {
            in.skipBytes(size);
        }
    }
}
