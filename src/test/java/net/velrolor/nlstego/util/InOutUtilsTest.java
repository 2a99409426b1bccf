/*
 * Tests InOutUtils. It covers a gzip round trip, listing file contents from files and folders with
 * and without subfolders, and a missing path. It also covers tryToClose on readers, writers and
 * streams that close fine, are null or fail on close, with LogCapture collecting the warnings that
 * tryToClose logs.
 */
package net.velrolor.nlstego.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.velrolor.nlstego.LogCapture;

import org.apache.commons.vfs.FileContent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InOutUtilsTest {

    /**
     * JUnit gives each test a new temporary folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void gzipRoundTrip() throws IOException {
        byte[] text = "to be or not to be, to be or not to be".getBytes(StandardCharsets.UTF_8);
        byte[] compressed = InOutUtils.compress(text);
        // Compressed data starts with the gzip magic bytes 0x1f 0x8b.
        assertEquals(0x1f, compressed[0]);
        assertEquals((byte) 0x8b, compressed[1]);
        assertArrayEquals(text, InOutUtils.uncompress(compressed));
    }

    /**
     * Reads a whole content as text, closing the reader in finally even when reading fails.
     */
    private static String read(FileContent content) throws IOException {
        Reader reader = InOutUtils.openReader(content);
        try {
            return InOutUtils.readToString(reader);
        } finally {
            InOutUtils.tryToClose(reader);
        }
    }

    @Test
    public void listsFileContentsOfFilesAndFolders() throws IOException {
        File top = folder.newFile("top.txt");
        Files.writeString(top.toPath(), "top");
        File sub = folder.newFolder("sub");
        Files.writeString(new File(sub, "inner.txt").toPath(), "inner");

        List<String> all = new ArrayList<String>();
        // With subfolders on, the root folder yields the nested file too.
        for (FileContent content : InOutUtils.listFileContents(
                new String[]{folder.getRoot().getPath()}, true)) {
            all.add(read(content));
        }
        // The listing order is not asserted, so the texts are sorted before comparing.
        all.sort(null);
        assertEquals(List.of("inner", "top"), all);

        // without subfolders a folder is skipped
        FileContent[] flat = InOutUtils.listFileContents(
                new String[]{sub.getPath(), top.getPath()}, false);
        // Only the file given directly remains.
        assertEquals(1, flat.length);
        assertEquals("top", read(flat[0]));
    }

    /**
     * A path that does not exist raises FileNotFoundException instead of being skipped.
     */
    @Test(expected = FileNotFoundException.class)
    public void missingPathRaisesFileNotFoundException() throws IOException {
        InOutUtils.listFileContents(new String[]{
                new File(folder.getRoot(), "missing.txt").getPath()}, true);
    }

    @Test
    public void tryToCloseClosesQuietlyAndWarnsOnFailure() {
        final IOException failure = new IOException("disk gone");
        LogCapture log = new LogCapture();
        try {
            // A close that succeeds returns true, and a null argument returns false without
            // logging.
            assertTrue(InOutUtils.tryToClose(new StringReader("")));
            assertTrue(InOutUtils.tryToClose(new StringWriter()));
            assertFalse(InOutUtils.tryToClose((Reader) null));
            assertEquals(0, log.warnings.size());

            // Each of the four overloads gets an object whose close throws, and each call returns
            // false and logs one warning.
            assertFalse(InOutUtils.tryToClose(new InputStream() {
                public int read() { return -1; }
                public void close() throws IOException { throw failure; }
            }));
            assertFalse(InOutUtils.tryToClose(new OutputStream() {
                public void write(int b) { }
                public void close() throws IOException { throw failure; }
            }));
            assertFalse(InOutUtils.tryToClose(new FilterReader(new StringReader("")) {
                public void close() throws IOException { throw failure; }
            }));
            assertFalse(InOutUtils.tryToClose(new Writer() {
                public void write(char[] c, int o, int l) { }
                public void flush() { }
                public void close() throws IOException { throw failure; }
            }));
            assertEquals(4, log.warnings.size());
            // A warning names the kind of object closed and ends with the exception's class and
            // message.
            assertTrue(log.warnings.get(0).startsWith("Could not close input stream "));
            assertTrue(log.warnings.get(0).endsWith(": java.io.IOException: disk gone"));
            assertTrue(log.warnings.get(1).startsWith("Could not close output stream "));
            // Reader and writer warnings follow the same pattern with their own wording.
            assertTrue(log.warnings.get(2).startsWith("Could not close reader "));
            assertTrue(log.warnings.get(3).startsWith("Could not close writer "));
        } finally {
            log.close();
        }
    }
}
