/*
 * Builds the 44-byte WAV (RIFF) header from public fields, which the caller must fill in before
 * calling toByteArray. Fields are written in file order. The four-character ids go out as single
 * bytes and the numbers go out little-endian, as the RIFF layout requires.
 */
package app.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WavHeaderWriter {
    public final char[] riffId = new char[]{'R', 'I', 'F', 'F'};
    public int chunkSize;
    public char[] waveId = new char[]{'W', 'A', 'V', 'E'};
    public char[] fmtId = new char[]{'f', 'm', 't', ' '};
    public int fmtChunkSize;
    public short audioFormat;
    public short channels;
    public int sampleRate;
    public int byteRate;
    public short blockAlign;
    public short bitsPerSample;
    public char[] dataId = new char[]{'d', 'a', 't', 'a'};
    public int dataSize;

    public WavHeaderWriter() {}

    public byte[] toByteArray() throws IOException {
        byte[] byteArray;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        writeChars(output, riffId);
        writeInt(output, chunkSize);
        writeChars(output, waveId);
        writeChars(output, fmtId);
        writeInt(output, fmtChunkSize);
        writeShort(output, audioFormat);
        writeShort(output, channels);
        writeInt(output, sampleRate);
        writeInt(output, byteRate);
        writeShort(output, blockAlign);
        writeShort(output, bitsPerSample);
        writeChars(output, dataId);
        writeInt(output, dataSize);
        output.flush();
        byteArray = output.toByteArray();
        output.close();
        return byteArray;
    }

    public final void writeChars(ByteArrayOutputStream output, char[] chars) {
        // Only the low byte of each char is written, which is enough for these ASCII ids.
        for (char c : chars) {
            output.write(c);
        }
    }

    public final void writeInt(ByteArrayOutputStream output, int value)
            throws IOException {
        byte[] buf = new byte[4];
        // value << 8 >> 24 isolates bits 16 to 23. For example, 44100 (0xAC44) becomes the bytes
        // 44 AC 00 00.
        buf[3] = (byte)(value >> 24);
        buf[2] = (byte)(value << 8 >> 24);
        buf[1] = (byte)(value << 16 >> 24);
        buf[0] = (byte)(value << 24 >> 24);
        output.write(buf);
    }

    public final void writeShort(ByteArrayOutputStream output, int value)
            throws IOException {
        byte[] buf = new byte[2];
        // Only the low 16 bits are written. For example, 16 becomes the bytes 10 00.
        buf[1] = (byte)(value << 16 >> 24);
        buf[0] = (byte)(value << 24 >> 24);
        output.write(buf);
    }
}
