package net.velrolor.nlstego.util;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import net.velrolor.nlstego.NLStego;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * An array of bits. It provides flexible access to the bits stored in an
 * array of bytes.
 */
public class BitArray {
    /**
     * Highest bit position within a byte. Positions run from 0 (most significant) to 7 (least
     * significant).
     */
    private final static byte LAST_BIT = 7;
    /**
     * The array of bytes as passed in the constructor.
     */
    private final byte[] bytes;
    /**
     * The current byte, used in {@link #next()} and {@link #setNext(boolean)}.
     * @see #next()
     * @see #setNext(boolean)
     */
    private int currentByte = 0;
    /**
     * The bit position in the current byte, used in {@link #next()} and
     * {@link #setNext(boolean)}.
     * @see #currentByte
     * @see #next()
     * @see #setNext(boolean)
     */
    private byte currentBit = 0;

    /**
     * Creates an "empty" bit array. Underlying is an array of bytes of the
     * specified size.
     * @param size number of bytes
     */
    public BitArray(int size) {
        // All bits start at 0. A size of 0 gives no bits at all, so hasNext() is false at once.
        this.bytes = new byte[size];
    }

    /**
     * Creates a bit array which holds bits in an existing array of bytes. No
     * new array is created.
     */
    public BitArray(byte[] bytes) {
        // The given array is shared, not copied. set() and setNext() write into the caller's
        // bytes, and changes made outside show up here.
        this.bytes = bytes;
    }

    /**
     * Creates a bit array which holds the bits backed by the data read in an
     * input stream. These are loaded into a new array.
     * @see IOUtils#toByteArray(java.io.InputStream)
     */
    public BitArray(InputStream stream) throws IOException {
        this(IOUtils.toByteArray(stream));
    }

    /**
     * The number of bytes there are to store bits in.
     */
    public int byteLength() {
        return bytes.length;
    }

    private void checkArguments(int byteIndex, int bitIndex)
            throws ArrayIndexOutOfBoundsException {
        // Both checks throw ArrayIndexOutOfBoundsException, which is a subclass of the
        // IndexOutOfBoundsException named in the method docs.
        if (byteIndex < 0 || byteIndex >= byteLength())
            throw new ArrayIndexOutOfBoundsException(MessageFormat
                    .format(NLStego.RES.getString("bits/illegal-byte-index"),
                    byteIndex));
        if (bitIndex < 0 || bitIndex > LAST_BIT)
            throw new ArrayIndexOutOfBoundsException(MessageFormat
                    .format(NLStego.RES.getString("bits/illegal-bit-index"),
                    bitIndex));
    }

    /**
     * Gets the bit at bit index <code>bitIndex</code> (between 0 and 7; left
     * is more significant than right) in byte at byte index <code>byteIndex
     * </code>.
     * @throws IndexOutOfBoundsException unless <code>byteIndex</code> is non-
     *         negative and lower than <code>byteLength()</code>, and
     *         <code>bitIndex</code> is non-negative and lower than 8
     * @see #byteLength()
     */
    public boolean get(int byteIndex, int bitIndex)
            throws ArrayIndexOutOfBoundsException {
        checkArguments(byteIndex, bitIndex);
        // Bit 0 is the most significant: bitIndex 0 tests mask 0x80 and bitIndex 7 tests 0x01. For
        // byte 0x40, only get(i, 1) is true.
        return (bytes[byteIndex] & (1 << (LAST_BIT - bitIndex))) != 0;
    }

    /**
     * Gets byte at index <code>index</code> from underlying bytes.
     * @see #getBytes()
     * @throws IndexOutOfBoundsException unless <code>index</code> is
     *         non-negative and lower than <code>byteLength()</code>
     */
    public byte getByte(int index) throws ArrayIndexOutOfBoundsException {
        // no check needed, the array access throws the exception itself
        return bytes[index];
    }

    /**
     * Gets underlying byte array.
     */
    public byte[] getBytes() {
        // Returns the backing array itself, so changes to it alter this bit array.
        return bytes;
    }

    /**
     * Determines the length of the sequence represented by these 
     * bits, in bits.
     */
    public long length() {
        // Multiplying as a long keeps the count exact for arrays above 2^28 bytes, whose bit count
        // would overflow an int.
        return 8L * byteLength();
    }

    /**
     * Whether a next bit is available.
     * @see #next()
     * @see #setNext(boolean)
     */
    public boolean hasNext() {
        // Checked per byte: once all 8 bits of the last byte are consumed, currentByte equals
        // byteLength().
        return currentByte < byteLength();
    }

    /**
     * Gets the next bit in succession of calling this method or of 
     * {@link #setNext(boolean)}, enabling the storing and retrieving
     * of a bit stream in sequence.
     * @see #setNext(boolean)
     * @throws IndexOutOfBoundsException if <code>byteIndex</code> or
     *         <code>bitIndex</code> is out of normal (fixed) range
     */
    public boolean next() throws ArrayIndexOutOfBoundsException {
        // Reading comes before advancing, so an out-of-range call throws without moving the
        // cursor. next() and setNext() share one cursor, so reads and writes interleave on the
        // same sequence of positions.
        boolean bit = get(currentByte, currentBit);
        // move on to next bit (and skip to next byte when last was reached)
        currentBit++;
        if(currentBit > LAST_BIT){
            currentBit = 0;
            currentByte++;
        }
        return bit;
    }

    /**
     * Inverse operation of {@link #get(int, int)}. Sets the bit in the
     * specified position to 1 if <code>value</code> is <code>true</code>,
     * and to 0 otherwise.
     * 
     * @throws IndexOutOfBoundsException if <code>byteIndex</code> or
     *         <code>bitIndex</code> are out of normal (fixed) range specified
     * @see #get(int, int)
     */
    public void set(int byteIndex, int bitIndex, boolean value)
            throws ArrayIndexOutOfBoundsException {
        checkArguments(byteIndex, bitIndex);
        // create byte without everything but the bit we want to change
        int onlyTheBitWeNeed = (1 << (LAST_BIT - bitIndex));
        // The compound assignments narrow the int result back to a byte implicitly, so no cast is
        // needed.
        if (value) {
            // change the bit to 1
            bytes[byteIndex] |= onlyTheBitWeNeed;
        } else
            // change the bit to 0
            bytes[byteIndex] &= ~onlyTheBitWeNeed;
    }

    /**
     * Sets the next bit in succession of calling this method or of 
     * {@link #next()} to the specified value.
     * @see #set(int, int, boolean)
     * @see #next()
     * @throws IndexOutOfBoundsException if <code>byteIndex</code> or
     *         <code>bitIndex</code> are out of normal (fixed) range specified
     */
    public void setNext(boolean value) throws ArrayIndexOutOfBoundsException {
        set(currentByte, currentBit, value);
        // move on to next bit (and skip to next byte when last was reached)
        currentBit++;
        if (currentBit > LAST_BIT) {
            currentBit = 0;
            currentByte++;
        }
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("length in bits", length())
                .toString();
    }
}
