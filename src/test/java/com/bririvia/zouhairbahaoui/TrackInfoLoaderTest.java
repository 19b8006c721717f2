/*
 * Checks TrackInfoLoader end to end under Robolectric by building an address, running a loader
 * through load, and asserting on its single callback result. Addresses come either from the local
 * track host or from temp files written from hand-built ID3 bytes. The byte helpers nest: bytes
 * makes raw values, frame wraps a body in a v2.4 frame header, tag wraps frames in an ID3 header,
 * and write saves the result and returns a file URI.
 */
package com.bririvia.zouhairbahaoui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import trackhost.TrackHost;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {

    @Before
    public void startHost() throws Exception {
        // Any load of a BASE_URL address needs the host up; start returns at once on later calls,
        // so calling it before every test costs nothing.
        TrackHost.start();
    }

    /** Runs a loader for url; returns its one callback: the TrackInfo (or null), or "url code". */
    private static Object load(String url) {
        final List<Object> calls = new ArrayList<>();
        // run() is called directly on the test thread, so any callback has fired by the time it
        // returns and the plain list needs no locking.
        new TrackInfoLoader(url, new TrackInfoLoader.TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                calls.add(trackInfo);
            }

            @Override
            public void onError(String url, int code) {
                calls.add(url + " " + code);
            }
        }).run();
        // Success and error both count as a call, so a loader that reports twice, or not at all,
        // fails here.
        assertEquals(1, calls.size());
        return calls.get(0);
    }

    @Test
    public void readsTaggedTrackFromHost() {
        TrackInfo info = (TrackInfo) load(TrackHost.BASE_URL + "track1.mp3");
        assertEquals("Morning Light", info.title);
        assertEquals("The Stand-ins", info.artist);
        assertEquals("Loopback Sessions", info.album);
        assertEquals("Ambient", info.genre);
        assertEquals("2020", info.year);
        assertEquals("1/2", info.cd);
        assertEquals("First stand-in track", info.comment);
        assertEquals("A slow opener", info.description);
    }

    @Test
    public void untaggedUnreadableAndMalformedAddresses() throws Exception {
        // A file with no tag ends in onTrackInfo(null), not in onError.
        assertNull(load(TrackHost.BASE_URL + "untagged.mp3"));
        String missing = TrackHost.BASE_URL + "missing.mp3";
        // An HTTP 404 and an absent local file both report -1 with the exact address that was
        // passed in.
        assertEquals(missing + " -1", load(missing));
        String missingFile = new File("no-such-dir/track.mp3").getAbsoluteFile().toURI().toString();
        assertEquals(missingFile + " -1", load(missingFile));
        // A string with no scheme reports code -3.
        assertEquals("no scheme -3", load("no scheme"));
    }

    /** ID3v2.4 (extended header, syncsafe frame size over 127, UTF-8/UTF-16BE/UTF-16 text) and v2.2. */
    @Test
    public void readsOtherVersionsAndEncodings() throws Exception {
        // These are 80 characters cycling a to z, which take 162 bytes in UTF-16 with its byte
        // order mark. The COMM body is then 1 + 3 + 4 + 2 + 162 = 172 bytes, so its syncsafe size
        // needs two non-zero bytes (1, 44).
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 80; i++) {
            longText.append((char) ('a' + i % 26));
        }
        // Flags 0x40 mark an extended header, whose syncsafe size 6 counts its own six bytes,
        // followed by one flag byte and a zero flag. The text encodings are 3 for UTF-8, 2 for
        // UTF-16BE with no BOM, 0 for ISO-8859-1 and 1 for UTF-16 with BOM. COMM is laid out as
        // encoding, language, description, a two-byte terminator and then the text.
        byte[] v4 = tag(4, 0x40, bytes(0, 0, 0, 6, 1, 0),
                frame("TIT2", bytes(3), "Café".getBytes("UTF-8")),
                frame("TPE1", bytes(2), "Ünal".getBytes("UTF-16BE")),
                frame("TDRC", bytes(0), "2021".getBytes("ISO-8859-1")),
                frame("COMM", bytes(1), "eng".getBytes("ISO-8859-1"), "d".getBytes("UTF-16"), bytes(0, 0),
                        longText.toString().getBytes("UTF-16")));
        TrackInfo info = (TrackInfo) load(write(v4));
        assertEquals("Café", info.title);
        assertEquals("Ünal", info.artist);
        assertEquals("2021", info.year);
        assertEquals(longText.toString(), info.comment);

        // v2.2 frames use 3-character ids, a plain 3-byte size and no flag bytes. TT2 has size 4
        // (encoding 0 plus "Old"), and COM has size 9 (encoding 0, "eng", an empty description
        // ended by 0, then "Note").
        byte[] v2 = tag(2, 0, bytes('T', 'T', '2', 0, 0, 4, 0, 'O', 'l', 'd',
                'C', 'O', 'M', 0, 0, 9, 0, 'e', 'n', 'g', 0, 'N', 'o', 't', 'e'));
        info = (TrackInfo) load(write(v2));
        assertEquals("Old", info.title);
        assertEquals("Note", info.comment);
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            // The cast keeps only the low 8 bits, so arguments up to 255 become the matching
            // signed byte.
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] syncsafe(int n) {
        // Each output byte holds 7 bits with its top bit clear, most significant first; for
        // example, 172 becomes 0, 0, 1, 44.
        return bytes(n >> 21 & 0x7f, n >> 14 & 0x7f, n >> 7 & 0x7f, n & 0x7f);
    }

    /** A v2.4 frame: id, syncsafe size, no flags. */
    private static byte[] frame(String id, byte[]... body) {
        byte[] content = concat(body);
        // The 10-byte frame header is a 4-byte id, a syncsafe size counting only the body, and two
        // zero flag bytes.
        return concat(id.getBytes(), syncsafe(content.length), bytes(0, 0), content);
    }

    private static byte[] tag(int version, int flags, byte[]... parts) {
        byte[] content = concat(parts);
        // The declared size covers the frames only, not the 10-byte header. The 64 zero bytes come
        // after that size, so the reader must stop at the declared size rather than read to the
        // end.
        return concat(bytes('I', 'D', '3', version, 0, flags), syncsafe(content.length), content, new byte[64]);
    }

    private static String write(byte[] data) throws Exception {
        File file = File.createTempFile("tag", ".mp3");
        // The file is removed only when the JVM exits, not after the test.
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file.toURI().toString();
    }
}
