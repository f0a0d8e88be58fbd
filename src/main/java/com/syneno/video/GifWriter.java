/*
 * Streams a GIF to a file in three steps. The constructor writes the header, the shared palette
 * and the loop extension; each addFrame writes a full-canvas image mapped to that palette and
 * LZW-coded; finish writes the trailer and closes the file. Calls must come in that order, and
 * every frame bitmap must be at least width by height. paletteIndex maps each colour from
 * paletteColor back to its own index.
 */
package com.syneno.video;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an endlessly looping GIF89a. Every frame is mapped to one fixed palette of 6 x 7 x 6
 * levels of red, green and blue and compressed with LZW.
 */
class GifWriter {
    private final OutputStream out;
    private final int width;
    private final int height;

    GifWriter(String path, int width, int height) throws IOException {
        this.out = new BufferedOutputStream(new FileOutputStream(path));
        this.width = width;
        this.height = height;
        out.write("GIF89a".getBytes("US-ASCII"));
        writeShort(width);
        writeShort(height);
        // 0xF7 sets the global-table flag, 8-bit colour resolution and a size field of 7, which
        // means 2^(7+1) entries. The next two bytes are background index 0 and no aspect ratio.
        out.write(0xF7); // global palette of 256 entries
        out.write(0);
        out.write(0);
        // paletteIndex never produces slots 252 to 255, and they are written as black.
        for (int i = 0; i < 256; i++) {
            int color = paletteColor(i);
            out.write(color >> 16 & 0xFF);
            out.write(color >> 8 & 0xFF);
            out.write(color & 0xFF);
        }
        out.write(new byte[]{0x21, (byte) 0xFF, 11});
        out.write("NETSCAPE2.0".getBytes("US-ASCII"));
        // Sub-block of 3 bytes: id 1 and a two-byte loop count of 0, which means loop forever. The
        // final 0 ends the extension.
        out.write(new byte[]{3, 1, 0, 0, 0});
    }

    static int paletteColor(int index) {
        if (index >= 252) {
            return 0;
        }
        // Red moves in steps of 42 indices and 51 levels, green in steps of 6 indices over 7
        // levels of 255/6, and blue in steps of 1 index and 51 levels.
        return (index / 42 * 51) << 16 | (index / 6 % 7 * 255 / 6) << 8 | index % 6 * 51;
    }

    static int paletteIndex(int argb) {
        // Example: grey 0x808080 gives r = 153/51 = 3, g = 895/255 = 3 and b = 3, so the index is
        // 3*42 + 3*6 + 3 = 147, which paletteColor turns into (153, 127, 153).
        int r = ((argb >> 16 & 0xFF) + 25) / 51;
        int g = ((argb >> 8 & 0xFF) * 6 + 127) / 255;
        int b = ((argb & 0xFF) + 25) / 51;
        return r * 42 + g * 6 + b;
    }

    void addFrame(Bitmap frame, int delayMs) throws IOException {
        // Graphic control extension with flags 0: no transparency and no disposal method.
        out.write(new byte[]{0x21, (byte) 0xF9, 4, 0});
        // The delay is in hundredths of a second: 100 ms gives 10, and anything below 20 ms is
        // raised to 2.
        writeShort(Math.max(delayMs / 10, 2));
        // Transparent index 0 and the block terminator come first, then image separator 0x2C and a
        // descriptor covering the whole canvas from 0,0.
        out.write(new byte[]{0, 0, 0x2C});
        writeShort(0);
        writeShort(0);
        writeShort(width);
        writeShort(height);
        // Packed byte 0 means no local palette and no interlace, so the global palette applies.
        out.write(0);
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] indices = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            indices[i] = (byte) paletteIndex(pixels[i]);
        }
        // Minimum code size 8 fits the 8-bit palette indices, so LZW codes start at 9 bits.
        out.write(8);
        writeLzw(indices);
    }

    void finish() throws IOException {
        out.write(0x3B);
        out.close();
    }

    /**
     * LZW with 8-bit symbols, codes packed least significant bit first into 255-byte blocks.
     */
    private void writeLzw(byte[] data) throws IOException {
        final int clear = 256;
        final int end = 257;
        // table maps prefix code << 8 | next byte to its code, or -1 if absent. Codes stay below
        // 4096, so the largest key is 4095 << 8 | 255, which is under 1 << 20.
        int[] table = new int[1 << 20];
        java.util.Arrays.fill(table, -1);
        BlockWriter writer = new BlockWriter();
        int codeSize = 9;
        int next = 258;
        writer.write(clear, codeSize);
        // An empty frame writes only the clear and end codes.
        int prefix = data.length > 0 ? data[0] & 0xFF : -1;
        for (int i = 1; i < data.length; i++) {
            int symbol = data[i] & 0xFF;
            int key = prefix << 8 | symbol;
            if (table[key] != -1) {
                prefix = table[key];
                continue;
            }
            writer.write(prefix, codeSize);
            // Once all 4096 codes are used, a clear code is sent and the dictionary is reset
            // instead of adding the new string.
            if (next < 4096) {
                if (next == 1 << codeSize) {
                    codeSize++;
                }
                table[key] = next++;
            } else {
                writer.write(clear, codeSize);
                java.util.Arrays.fill(table, -1);
                codeSize = 9;
                next = 258;
            }
            prefix = symbol;
        }
        // The pending string goes out, and the width grows by the same rule as in the loop before
        // the end code is written.
        if (prefix != -1) {
            writer.write(prefix, codeSize);
            if (next == 1 << codeSize && codeSize < 12) {
                codeSize++;
            }
        }
        writer.write(end, codeSize);
        writer.flush();
        // A zero-length block ends the image data.
        out.write(0);
    }

    private class BlockWriter {
        private final byte[] block = new byte[255];
        private int count;
        private int bits;
        private int bitCount;

        void write(int code, int size) throws IOException {
            // bitCount stays below 8 between calls and codes are at most 12 bits, so bits never
            // holds more than 19 bits. Example: code 256 at size 9 into an empty buffer emits byte
            // 0x00 and keeps one bit pending.
            bits |= code << bitCount;
            bitCount += size;
            while (bitCount >= 8) {
                add(bits & 0xFF);
                bits >>>= 8;
                bitCount -= 8;
            }
        }

        private void add(int value) throws IOException {
            block[count++] = (byte) value;
            // Each full sub-block goes out with its length byte 255 first.
            if (count == 255) {
                out.write(255);
                out.write(block, 0, 255);
                count = 0;
            }
        }

        void flush() throws IOException {
            // A partial last byte is padded with zero bits.
            if (bitCount > 0) {
                add(bits & 0xFF);
                bits = 0;
                bitCount = 0;
            }
            if (count > 0) {
                out.write(count);
                out.write(block, 0, count);
                count = 0;
            }
        }
    }

    private void writeShort(int value) throws IOException {
        // Little-endian order: 480 is written as 0xE0, then 0x01.
        out.write(value & 0xFF);
        out.write(value >> 8 & 0xFF);
    }
}
