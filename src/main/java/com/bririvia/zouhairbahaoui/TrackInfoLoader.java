/*
 * Fetches a track's URL, checks for an ID3v2 header and reads exactly the tag bytes it declares.
 * It then walks the frames in that buffer, filling a TrackInfo from the text and comment frames it
 * knows. run turns the outcome into one callback: the info, or an error code for a bad or
 * unreadable address. Frame sizes are checked against the buffer, so a damaged tag ends the walk
 * early.
 */
package com.bririvia.zouhairbahaoui;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the ID3v2 tag (versions 2.2 to 2.4) at the head of a track's URL into a TrackInfo and
 * hands it to a callback. Run it on a worker thread; only the tag's bytes are read.
 */
final class TrackInfoLoader implements Runnable {

    /** Told once per run: the info (null when there is no tag) or an error code. */
    interface TrackInfoCallback {
        void onTrackInfo(TrackInfo trackInfo);

        /** code -1: the address can't be read; -3: the address is malformed. */
        void onError(String url, int code);
    }

    /**
     * The array is indexed by a frame's encoding byte: 0 ISO-8859-1, 1 UTF-16, 2 UTF-16BE, 3
     * UTF-8.
     */
    private static final String[] CHARSETS = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};

    private final String url;
    private final TrackInfoCallback callback;

    TrackInfoLoader(String url, TrackInfoCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        TrackInfo info;
        try {
            info = read(new URL(url));
        } catch (MalformedURLException e) {
            callback.onError(url, -3);
            return;
        } catch (IOException e) {
            callback.onError(url, -1);
            return;
        }
        callback.onTrackInfo(info);
    }

    private static TrackInfo read(URL url) throws IOException {
        InputStream in = url.openStream();
        try {
            byte[] header = new byte[10];
            // Fewer than 10 bytes, no "ID3" mark, or a major version outside 2 to 4 means there is
            // no tag, which is not an error.
            if (readFully(in, header) < 10 || header[0] != 'I' || header[1] != 'D' || header[2] != '3'
                    || header[3] < 2 || header[3] > 4) {
                return null;
            }
            // The size leaves out the 10-byte header and uses 7 bits per byte: bytes 00 00 02 01
            // give 2 << 7 | 1 = 257.
            byte[] tag = new byte[syncsafe(header, 6)];
            if (readFully(in, tag) < tag.length) {
                throw new IOException("tag cut short");
            }
            return parse(tag, header[3], (header[5] & 0x40) != 0);
        } finally {
            in.close();
        }
    }

    private static TrackInfo parse(byte[] tag, int version, boolean extendedHeader) throws IOException {
        TrackInfo info = new TrackInfo();
        int pos = 0;
        // This skips the extended header. The 2.3 size leaves out its own four bytes, hence the +
        // 4, while the 2.4 size counts them. For 2.2 the flag is ignored.
        if (extendedHeader && version == 3) {
            pos = 4 + int32(tag, 0);
        } else if (extendedHeader && version == 4) {
            pos = syncsafe(tag, 0);
        }
        // 2.2 frames: 3-byte id, 3-byte size; 2.3/2.4: 4-byte id, 4-byte size (syncsafe in 2.4), 2 flag bytes.
        int idLength = version == 2 ? 3 : 4;
        int headerLength = version == 2 ? 6 : 10;
        // The walk stops at padding (a zero byte where an id would start), when no full frame
        // header fits, or when the extended header sent pos negative.
        while (pos >= 0 && pos <= tag.length - headerLength && tag[pos] != 0) {
            String id = new String(tag, pos, idLength, "ISO-8859-1");
            // In 2.2 the three size bytes follow a three-byte id, so int32 at pos + 2 also takes
            // the id's last byte, which the mask removes.
            int size = version == 2 ? int32(tag, pos + 2) & 0xffffff
                    : version == 3 ? int32(tag, pos + 4) : syncsafe(tag, pos + 4);
            int start = pos + headerLength;
            // Comparing with the room left, rather than testing start + size, cannot overflow. A
            // zero or negative size, such as a 2.3 size with its top bit set, ends the walk.
            if (size < 1 || size > tag.length - start) {
                break;
            }
            int end = start + size;
            switch (id) {
                case "TIT2": case "TT2": info.title = text(tag, start, start + 1, end); break;
                case "TPE1": case "TP1": info.artist = text(tag, start, start + 1, end); break;
                case "TALB": case "TAL": info.album = text(tag, start, start + 1, end); break;
                case "TCON": case "TCO": info.genre = text(tag, start, start + 1, end); break;
                case "TYER": case "TDRC": case "TYE": info.year = text(tag, start, start + 1, end); break;
                case "TPOS": case "TPA": info.cd = text(tag, start, start + 1, end); break;
                case "TIT3": case "TT3": info.description = text(tag, start, start + 1, end); break;
                case "COMM": case "COM":
                    // encoding, 3-byte language, short description, then the comment text
                    int from = Math.min(start + 4, end);
                    // Moves past the short description and its terminator. Example: UTF-8 bytes 03
                    // 'e' 'n' 'g' 00 'h' 'i' give from = start + 5 and the comment "hi".
                    from = Math.min(terminator(tag, from, end, tag[start]) + width(tag[start]), end);
                    info.comment = text(tag, start, from, end);
                    break;
                default:
                    break;
            }
            pos = end;
        }
        return info;
    }

    /** Decodes from start up to the first terminator (or end), in the encoding named at b[encodingAt]. */
    private static String text(byte[] b, int encodingAt, int start, int end) throws IOException {
        int encoding = b[encodingAt];
        // An unknown encoding byte falls back to ISO-8859-1 instead of failing. The declared
        // IOException cannot come from these charsets, which every Java runtime supports.
        String charset = encoding >= 0 && encoding < CHARSETS.length ? CHARSETS[encoding] : CHARSETS[0];
        return new String(b, start, terminator(b, start, end, encoding) - start, charset);
    }

    /** Index of the first 0 (or 0 0 on a 2-byte boundary for UTF-16) from start, else end. */
    private static int terminator(byte[] b, int start, int end, int encoding) {
        int width = width(encoding);
        // For UTF-16 the search steps two bytes from start, so in 00 41 00 00 ("A", then the
        // terminator) the 00 of "A" is not taken for the end.
        for (int i = start; i + width <= end; i += width) {
            if (b[i] == 0 && b[i + width - 1] == 0) {
                return i;
            }
        }
        return end;
    }

    private static int width(int encoding) {
        return encoding == 1 || encoding == 2 ? 2 : 1;
    }

    private static int int32(byte[] b, int i) {
        return (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
    }

    private static int syncsafe(byte[] b, int i) {
        // Only the low 7 bits of each byte count, so the result is at most 2^28 - 1 and never
        // negative.
        return (b[i] & 0x7f) << 21 | (b[i + 1] & 0x7f) << 14 | (b[i + 2] & 0x7f) << 7 | (b[i + 3] & 0x7f);
    }

    private static int readFully(InputStream in, byte[] b) throws IOException {
        int n = 0;
        int r;
        // read may return fewer bytes than asked, so this loops until the array is full or the
        // stream ends; callers compare the count with the length they wanted.
        while (n < b.length && (r = in.read(b, n, b.length - n)) > 0) {
            n += r;
        }
        return n;
    }
}
