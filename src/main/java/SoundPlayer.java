/*
 * Reads a packed resource whose header is a little-endian int count followed by one end offset per
 * entry, and serves its entries as byte arrays, images, lookup tables, track bytes and Nokia tone
 * sounds. The static stream, position and offset tables are shared by every reader, so open must
 * run first. Each seek starts from the current position, skipping forward or reopening the
 * resource to go back. Sounds play one at a time, because play stops all sounds before it starts
 * one, and playerUpdate clears the indexes on end, error or stop events.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class SoundPlayer implements PlayerListener {

    private static byte[] buffer;
    private static InputStream stream;
    private static String resourceName;
    private static int entryCount, headerSize;
    /**
     * offsets has entryCount + 1 slots with offsets[0] = 0, so entry i spans offsets[i] to
     * offsets[i + 1], counted from the end of the header.
     */
    private static int[] offsets, sizes;
    private static int position;
    static Random random;
    static short[] shortTable;
    static int[] gainTable;
    static int[] panTable;
    static int trackCount;
    private static byte[][] tracks;
    static int soundTotal;
    /**
     * -1 means no sound is recorded as playing; play sets it, and stopAll or a stop event clears
     * it.
     */
    public static int playingIndex = -1;
    static Sound[] sounds;
    static byte[][] soundData;
    static boolean enabled = true;
    static int currentIndex = 0;

    static {
        String[] mimeTypes = { "unknown",
                "audio/x-wav", "audio/midi", "audio/mpeg", "ott",
                "audio/amr", "application/x-smaf", "audio/basic",
                "audio/x-vorbis", "audio/3gpp", "audio/amr-wb",
                "audio/amr-wb+", "audio/x-gsm", "audio/x-gsmefr",
                "audio/qcelp", "audio/spmidi", "audio/x-realaudio",
                "audio/x-aiff", "audio/x-ms-wma" };
    }

    static boolean open(String name) throws Exception {
        // Compares references, so only the same String object skips reloading; an equal but
        // distinct string reopens the resource and rereads the header.
        if (name == resourceName) {
            return true;
        }
        if (stream != null) {
            stream.close();
        }
        resourceName = name;
        stream = resourceName.getClass().getResourceAsStream(name);
        position = 0;

        entryCount = readInt();
        // The header is the 4-byte count plus 4 bytes per entry, so 3 entries give 16 bytes.
        headerSize = 4;

        if (offsets != null) {
            offsets = null;
        }
        offsets = new int[entryCount + 1];

        if (sizes != null) {
            sizes = null;
        }
        sizes = new int[entryCount];

        offsets[0] = 0;
        for (int i = 0; i < entryCount; i++) {
            offsets[i + 1] = readInt();
            headerSize += 4;
            // Each entry begins with one byte that seekEntry skips, so the size leaves it out:
            // offsets 0 and 10 give a 9-byte entry.
            sizes[i] = (offsets[(i + 1)] - offsets[i] - 1);
        }
        stream.close();
        stream = resourceName.getClass().getResourceAsStream(name);
        position = 0;
        // Leaves position equal to headerSize, the base that seekEntry adds to each entry offset.
        skipBytes(headerSize);
        System.gc();
        return true;
    }

    static void seekEntry(int index) throws Exception {
        int offset = offsets[index] + headerSize;
        if (position == offset) {
            readByte(); // skip the byte that precedes each entry
            return;
        }
        // The stream only moves forward, so a target behind position reopens the resource and
        // skips from byte 0, while a target ahead skips only the gap. From position 40, target 60
        // skips 20; from 100, target 60 reopens and skips 60.
        if (position > offset) {
            stream.close();
            stream = resourceName.getClass().getResourceAsStream(resourceName);
            position = 0;
        } else {
            offset -= position;
        }
        skipBytes(offset);
        readByte(); // skip the byte that precedes each entry
    }

    static void skipBytes(int n) throws Exception {
        if (buffer == null) {
            buffer = new byte[256];
        }
        // Skips by reading through a shared 256-byte scratch buffer, each chunk read in full.
        while (n > 256) {
            readBytes(buffer, 0, 256);
            n -= 256;
        }
        if (n > 0) {
            readBytes(buffer, 0, n);
        }
    }

    static void close() throws Exception {
        if (resourceName != null) {
            if (stream != null) {
                stream.close();
                stream = null;
            }
            position = -1;

            resourceName = null;
            System.gc();
        }
    }

    private static int readByte() throws Exception {
        int b;
        // At end of stream read returns -1 and position stays put; callers mask with 0xFF, so -1
        // reads as 255.
        if ((b = stream.read()) >= 0) {
            position++;
        }
        return b;
    }

    private static int readBytes(byte[] b) throws Exception {
        // readFully throws EOFException if the stream ends before the array is filled, so position
        // only advances after a full read.
        new DataInputStream(stream).readFully(b);
        position += b.length;
        return b.length;
    }

    static int readBytes(byte[] b, int off, int len) throws Exception {
        new DataInputStream(stream).readFully(b, off, len);
        position += len;
        return len;
    }

    static byte[] readEntry(int index) throws Exception {
        // An index outside 0 to entryCount - 1 returns null without moving the stream.
        if (index >= 0 && index < entryCount) {
            byte[] buffer = null;
            seekEntry(index);
            buffer = new byte[sizes[index]];
            readBytes(buffer);
            return buffer;
        } else {
            return null;
        }
    }

    static int readUnsignedByte() throws Exception {
        return (readByte() & 0xFF);
    }

    static int readCount() throws Exception {
        return readUnsignedShort();
    }

    private static int readUnsignedShort() throws Exception {
        // Little-endian: bytes 0x34 then 0x12 give 0x1234.
        return (readByte() & 0xFF) | ((readByte() & 0xFF) << 8);
    }

    private static int readInt() throws Exception {
        return readRawInt();
    }

    private static int readRawInt() throws Exception {
        // Little-endian, low byte first; the top byte shifted by 24 can make the result negative.
        return ((readByte() & 0xFF) | ((readByte() & 0xFF) << 8) | ((readByte() & 0xFF) << 16)
                | ((readByte() & 0xFF) << 24));
    }

    static Image loadImage(int index) throws Exception {
        byte[] data = readEntry(index);
        // readEntry returns null for an index out of range, which makes data.length throw
        // NullPointerException.
        Image image = Image.createImage(data, 0, data.length);
        data = null;
        System.gc();
        return image;
    }

    /**
     * A negative index leaves that table as it was. The generator is reseeded on every call, even
     * when all three indexes are negative, so randomRange needs at least one call of this method
     * first.
     */
    static void loadTables(int indexShort, int indexGain, int indexPan) throws Exception {
        if (indexShort >= 0) {
            seekEntry(indexShort);
            if (shortTable != null) {
                shortTable = null;
            }
            shortTable = new short[2048];
            for (int i = 0; i < 2048; i++) {
                // Two bytes per value, low byte first, 4096 bytes in all; the cast turns values
                // from 0x8000 up negative, so 0xFFFF becomes -1.
                shortTable[i] = (short) ((readByte() & 0xFF) | ((readByte() & 0xFF) << 8));
            }
        }

        if (indexGain >= 0) {
            seekEntry(indexGain);
            if (gainTable != null) {
                gainTable = null;
            }
            gainTable = new int[256];
            for (int i = 0; i < 256; i++) {
                // Each of the 256 values is a 4-byte little-endian int, 1024 bytes per table.
                gainTable[i] = readInt();
            }
        }

        if (indexPan >= 0) {
            seekEntry(indexPan);
            if (panTable != null) {
                panTable = null;
            }
            panTable = new int[256];
            for (int i = 0; i < 256; i++) {
                panTable[i] = readInt();
            }
        }
        random = new Random(System.currentTimeMillis());
    }

    /** Converts a fixed-point value with {@code fractionBits} fraction bits to 12 fraction bits. */
    static int shiftFixed(int value, int fractionBits) {
        // With 8 fraction bits, 1 becomes 1 << 4 = 16, still 1/256 of 4096; with 16 bits, 65536
        // becomes 4096 and the low 4 bits are dropped.
        if (12 > fractionBits) {
            return value << (12 - fractionBits);
        } else if (12 < fractionBits) {
            return value >> (fractionBits - 12);
        }
        return value;
    }

    static int randomRange(int min, int max) {
        // Returns a value from min up to but not including max. Equal bounds return max without
        // touching the generator.
        if (max != min) {
            int value;
            // nextInt may be negative, so the sign is flipped before the remainder: for min 3, max
            // 7 and a draw of -10, the result is 3 + 10 % 4 = 5.
            if ((value = random.nextInt()) < 0) {
                value *= -1;
            }
            return min + value % (max - min);
        } else {
            return max;
        }
    }

    static void loadLayers(int index) throws Exception {
        reset();
        seekEntry(index);
        int i;

        tracks = null;
        if (tracks != null) {
            tracks = null;
        }
        // The entry holds exactly three tracks, each a length byte from 0 to 255 followed by that
        // many bytes.
        tracks = new byte[3][];
        for (i = 0; i < 3; i++) {
            final int n = readUnsignedByte();
            if (tracks[i] != null) {
                tracks[i] = null;
            }
            tracks[i] = new byte[n];
            readBytes(tracks[i], 0, n);
        }
    }

    /**
     * The entry holds a 16-bit track count, then tables of that many 16-bit offsets, one table per
     * variant, and index picks the table. Track offsets count from where the chosen table ends,
     * and each track is a length byte followed by its data.
     */
    static void loadTrackWithIndex(int offset, int index) throws Exception {
        reset();
        seekEntry(offset);

        int i;
        int[] trackOffsets = null;
        int lastPos = 0;
        trackCount = 0;
        tracks = null;
        trackCount = readCount();
        trackOffsets = new int[trackCount + 1];
        // Skips the tables before the chosen one at 2 bytes per offset: index 2 with 5 tracks
        // skips 20 bytes.
        offset = index * trackCount * 2;
        skipBytes(offset);
        for (i = 0; i < trackCount; i++) {
            trackOffsets[i] = readCount();
        }
        offset = (1 - index - 1) * trackCount * 2;
        skipBytes(offset);
        if (tracks != null) {
            tracks = null;
        }
        tracks = new byte[trackCount][];
        for (int p = 0; p < trackCount; p++) {
            // skipBytes does nothing for a negative gap, so offsets must ascend without overlap.
            // lastPos marks the byte after the previous track: a 3-byte track at offset 0 sets
            // lastPos to 4, so a track at 5 skips 1 byte.
            skipBytes(trackOffsets[p] - lastPos);
            final int n = readUnsignedByte();
            if (tracks[p] != null) {
                tracks[p] = null;
            }

            tracks[p] = new byte[n];
            readBytes(tracks[p]);
            lastPos = trackOffsets[p] + n + 1;
        }
        trackOffsets = null;
    }

    static void reset() throws Exception {
        trackCount = 0;
        tracks = null;
    }

    /**
     * Valid only after loadLayers or loadTrackWithIndex; after reset tracks is null.
     */
    static byte[] getTrack(int index) {
        return tracks[index];
    }

    public final void playerUpdate(Player p, String event, Object obj) {
        try {
            // End or error stops every sound and clears both indexes; a stop event clears only
            // playingIndex.
            if (event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.ERROR)) {
                silence();
            } else if (event.equals("stopped")) {
                playingIndex = -1;
            }
        } catch (Exception ex) {
            playingIndex = -1;
        }
    }

    /**
     * Must run before loadSound, which writes into soundData and sizes sounds from soundTotal on
     * its first call only.
     */
    static void allocateSounds(int n) throws Exception {
        soundTotal = n;

        soundData = new byte[soundTotal][];
    }

    static void loadSound(int index) throws Exception {
        if (sounds == null) {
            sounds = new Sound[soundTotal];
        }

        try {
            // Sound slots share their index with resource entries; any failure, such as a null
            // entry, leaves the slot null and returns quietly.
            soundData[index] = readEntry(index);
            sounds[index] = new Sound(soundData[index], Sound.FORMAT_TONE);
        } catch (Exception e) {
            return;
        }

    }

    /**
     * Values 0 and 1 both stop all sounds before setting the flag; any other value changes
     * nothing.
     */
    static void setEnabled(int n, int enable) throws Exception {
        switch (enable) {
            case 0:

                silence();
                enabled = false;
                break;
            case 1:

                silence();
                enabled = true;
                break;
            default:
                return;
        }
    }

    static void play(int index) throws Exception {

        try {
            // Stopping first keeps at most one sound going, and it runs even when sound is
            // disabled.
            stopAll();

            if (enabled) {

                // A missing sound throws here and the exception is swallowed, which leaves both
                // indexes at -1 from stopAll.
                sounds[index].setGain(100);
                sounds[index].play(1);
                currentIndex = index;
                playingIndex = index;

            }
        } catch (Exception e) {

        }
    }

    private static void silence() throws Exception {

        stopAll();

    }

    static boolean isPlaying() throws Exception {
        // currentIndex is -1 after stopAll, so false is returned without checking a sound;
        // otherwise the sound's state is compared with 400.
        if (currentIndex != -1) {

            if (sounds[currentIndex].getState() == 400) {
                return true;

            }
        }

        return false;
    }

    static void stopAll() throws Exception {
        try {
            if (sounds != null) {
                // An exception from any stop ends the loop, but both indexes are still reset
                // below.
                for (short i = 0; i < soundTotal; i++) {

                    if (sounds[i] != null) {
                        sounds[i].stop();

                    }
                }
            }
        } catch (Exception e) {
        }

        playingIndex = -1;
        currentIndex = -1;

    }

}
