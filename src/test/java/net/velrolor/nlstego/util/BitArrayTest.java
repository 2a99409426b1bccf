/*
 * Tests BitArray: setting and reading bits by byte and bit index, filling bits in sequence,
 * reading bits from a stream, and the messages of the errors raised for bad indexes.
 */
package net.velrolor.nlstego.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class BitArrayTest {

    @Test
    public void setsAndGetsBitsByIndexAndInSequence() throws IOException {
        BitArray bits = new BitArray(2);
        bits.set(0, 1, true);
        bits.set(1, 7, true);
        // Bit 0 is the most significant bit of a byte, so bit 1 is 0x40 and bit 7 is 0x01.
        assertArrayEquals(new byte[]{0x40, 0x01}, bits.getBytes());
        assertTrue(bits.get(0, 1));
        assertFalse(bits.get(0, 0));
        bits.set(0, 1, false);
        assertEquals(0, bits.getByte(0));

        BitArray sequence = new BitArray(1);
        for (int i = 0; i < 8; i++) {
            // Setting true, false, true and so on from bit 0 gives 10101010, that is 0xAA.
            sequence.setNext(i % 2 == 0);
        }
        // Eight calls fill the single byte, so no further bit is available.
        assertFalse(sequence.hasNext());
        assertEquals((byte) 0xAA, sequence.getByte(0));

        // A one-byte stream yields 8 bits, read from the most significant, so 0x81 reads as
        // 10000001.
        BitArray read = new BitArray(new ByteArrayInputStream(new byte[]{(byte) 0x81}));
        assertEquals(8, read.length());
        StringBuilder seen = new StringBuilder();
        while (read.hasNext()) {
            seen.append(read.next() ? '1' : '0');
        }
        assertEquals("10000001", seen.toString());
    }

    @Test
    public void badIndexesRaiseReadableErrors() {
        BitArray bits = new BitArray(new byte[1]);
        try {
            // The array built from one byte allows only byte index 0.
            bits.get(1, 0);
            fail("byte index 1 of 1 byte");
        } catch (ArrayIndexOutOfBoundsException e) {
            assertEquals("Illegal byte index: 1", e.getMessage());
        }
        try {
            bits.set(0, 8, true);
            fail("bit index 8");
        } catch (ArrayIndexOutOfBoundsException e) {
            // A bit index above 7 is refused, and the message gives the allowed range.
            assertEquals("Illegal bit index: 8 (a bit index runs from 0 to 7)", e.getMessage());
        }
        try {
            bits.get(0, -1);
            fail("bit index -1");
        } catch (ArrayIndexOutOfBoundsException e) {
            assertTrue(e.getMessage().contains("-1"));
        }
    }
}
