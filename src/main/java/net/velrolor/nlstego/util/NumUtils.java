package net.velrolor.nlstego.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.velrolor.nlstego.NLStego;

/**
 * Utility methods for numeric operations.
 */
public final class NumUtils {
    /**
     * Obtains the integer value
     * stored in input stream, which has previously been encoded by
     * {@link #encodeVInt(long, java.io.OutputStream)}.<br>
     * (The decoding works like this: As long as the first bit in an
     * 8-bit byte is set, there are more bytes coming, including
     * 7 bits of value each.)
     * @throws java.io.EOFException  if stream ends prematurely
     */
    public static long decodeVInt(InputStream in) throws IOException {
        // read first byte
        byte currentByte = InOutUtils.readExpectedByte(in);
        // The mask removes the continuation flag and also undoes the sign extension of the signed
        // byte.
        long value = currentByte & 0x7f;
        // Bit offset where the next 7-bit group goes; groups arrive least significant first.
        int setValBitsOfCurrentByte = 7;
        // Unless flag (highest bit) of current byte tells process
        // was finished, read next byte(s) and save 7 bits of value from each to
        // long variable. This loop may be terminated when the whole long
        // was read or when an EOFException occurs.
        while (!endsVInt(currentByte)) {
            currentByte = InOutUtils.readExpectedByte(in);
            // The mask is a long so the shift happens in 64 bits. With an int, shifts of 32 or
            // more would wrap around.
            value |= (((currentByte & 0x7fL) << setValBitsOfCurrentByte));
            setValBitsOfCurrentByte += 7;
        }
        return value;
    }

    /**
     * Checks whether a byte is the last byte of a value encoded by
     * {@link #encodeVInt(long, java.io.OutputStream)}.
     * <br>
     * (The decoding is explained in
     * {@link #decodeVInt(java.io.InputStream)}.)
     * @see #decodeVInt(java.io.InputStream)
     */
    public static boolean endsVInt(byte inputByte) {
        // A clear high bit marks the final byte of a value.
        return ((inputByte & 0x80) == 0);
    }

    /**
     * Stores an integer value in an output stream.<br>
     * (The value is not stored as a fixed length integer, instead the
     * following process is used for storage so smaller values use up less
     * space than larger ones.<br>
     * Each byte includes a flag which tells if there are more bytes to come;
     * thus the effective byte length equals 1 unless its first
     * bit is set to 1. If so, next bytes will follow in that stream
     * until the first bit of a byte is set to 0.)
     * @see #decodeVInt(java.io.InputStream)
     */
    public static void encodeVInt(long in, OutputStream out) throws IOException {
        // Example: 300 is written as 0xAC (low 7 bits 44 plus the flag 0x80), then 0x02. The
        // unsigned shift makes a negative value take 10 bytes, since all 64 bits are emitted.
        long value = in;
        // As long any more bits follow (i.e. more than 7 bits are set),
        // store 7 bits of value with each byte to a stream
        while ((value & ~0x7FL) != 0) {
            // set the first bit of the current byte
            // plus the lowest 7 bits which are yet to be stored
            int moreBitsToStream = (int) ((value & 0x7F) | 0x80);
            out.write(moreBitsToStream);
            // drop already stored bits (7 at one step)
            value >>>= 7; // "shift"
        }
        // Now remaining bits follow (i.e. no more than 7 bits are set).
        // (Write the last byte which has its first bit
        // set to 0, signaling that the last byte was written.)
        out.write((int) value);
    }

    /**
     * Identical to
     * {@link #encodeVInt(long, java.io.OutputStream) } except it returns a
     * byte array representing the value encoded in that way.
     * @see #encodeVInt(long, java.io.OutputStream)
     * @see #decodeVInt(java.io.InputStream)
     */
    public static byte[] encodeVInt(long in) {
        // Writing to an in-memory buffer does not fail in practice; the catch exists only because
        // of the stream method's signature.
        ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
        try {
            encodeVInt(in, outBuffer);
        } catch (IOException ex) {
            NLStego.LOG.warn(ex);
        }
        return outBuffer.toByteArray();
    }

    private NumUtils() {
    }
}
