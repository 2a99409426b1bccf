/*
 * Tests the parsing of content type values into a MIME type and a charset, and the warning logged
 * for a value without a MIME type.
 */
package net.velrolor.nlstego.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import net.velrolor.nlstego.LogCapture;

import org.junit.Test;

public class ContentTypeTest {

    @Test
    public void parsesMimeTypeAndCharset() {
        // The MIME type is lower-cased, the quotes around the charset are removed and other
        // parameters are ignored.
        ContentType type = ContentType.determineContentType("Text/HTML; charset=\"ISO-8859-1\"; x=y");
        assertEquals("text/html", type.getMimeType());
        assertEquals("ISO-8859-1", type.getCharset());
        ContentType plain = ContentType.determineContentType("text/plain");
        assertEquals(ContentType.MIME_PLAIN, plain.getMimeType());
        // Without a charset parameter the charset is null.
        assertNull(plain.getCharset());
    }

    @Test
    public void invalidValueLogsAWarning() {
        // Closing the capture in finally removes its handler, so later tests collect no warnings
        // into it.
        LogCapture log = new LogCapture();
        try {
            // A value of only blanks and a separator gives a null MIME type and one warning that
            // quotes the value.
            ContentType type = ContentType.determineContentType(" ; ");
            assertNull(type.getMimeType());
            assertEquals(List.of("Invalid content type: \" ; \""), log.warnings);
        } finally {
            log.close();
        }
    }
}
