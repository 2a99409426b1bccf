/*
 * Checks the variable-length integer helpers. Small, large and negative values make round trips
 * through encodeVInt and decodeVInt, endsVInt is tested on single bytes, and a stream that stops
 * mid-value must raise an error.
 */
package net.velrolor.nlstego.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

public class NumUtilsTest {

    @Test
    public void encodesAndDecodesVariableLengthIntegers() throws IOException {
        byte[] encoded = NumUtils.encodeVInt(300);
        // 300 splits into seven-bit groups 44 and 2. The low group comes first with its high bit
        // set as a continuation flag, giving 0xAC, then 0x02 without it.
        assertArrayEquals(new byte[]{(byte) 0xAC, 0x02}, encoded);
        assertFalse(NumUtils.endsVInt(encoded[0]));
        assertTrue(NumUtils.endsVInt(encoded[1]));
        assertEquals(300, NumUtils.decodeVInt(new ByteArrayInputStream(encoded)));

        long large = 1L << 40;
        assertEquals(large, NumUtils.decodeVInt(new ByteArrayInputStream(NumUtils.encodeVInt(large))));
        byte[] negative = NumUtils.encodeVInt(-1);
        // -1 has all 64 bits set, so ten seven-bit groups are needed.
        assertEquals(10, negative.length);
        assertEquals(-1, NumUtils.decodeVInt(new ByteArrayInputStream(negative)));
    }

    @Test
    public void truncatedStreamRaisesEOFException() throws IOException {
        try {
            // 0xAC alone still carries the continuation flag, so decoding runs past the end.
            NumUtils.decodeVInt(new ByteArrayInputStream(new byte[]{(byte) 0xAC}));
            fail("a truncated VInt is decoded");
        } catch (EOFException e) {
            assertEquals("Unexpected end of stream", e.getMessage());
        }
    }
}
