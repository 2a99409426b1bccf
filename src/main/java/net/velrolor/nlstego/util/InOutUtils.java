package net.velrolor.nlstego.util;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.velrolor.nlstego.NLStego;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.vfs.FileContent;
import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileSystemManager;
import org.apache.commons.vfs.FileType;
import org.apache.commons.vfs.VFS;

/**
 * Utility methods for input/output, including convenience methods (like
 * compressing data, listing file contents, or reading all content from a
 * reader in one string).
 */
public final class InOutUtils {
    /** Line separator of current system. */
    public static final String LINE_SEPARATOR =
            System.getProperty("line.separator");
    /** Block size (64k) used when reading. */
    public static final int STANDARD_BLOCK_SIZE = 65536;
    /** HTTP default charset (ISO-8859-1) */
    public final static String STANDARD_HTTP_CHARSET = "ISO-8859-1";
    /** Default UTF character set (UTF-8) */
    public final static String STANDARD_UNICODE_CHARSET = "UTF-8";

    /**
     * Convenience method adds all non-folder file contents in a list
     * of files and/or folders to an existing list, optionally adding folder
     * contents recursively.
     * @throws IOException if the files or their contents could not be located
     */
    private static void addFileContents(FileObject[] fileObjects, boolean
            recurseFolders, List<FileContent> contentListToAddTo)
            throws IOException {
        // The list follows the order of the input array, with folder contents inserted depth-first
        // where the folder appears.
        for(int i = 0; i < fileObjects.length; i++){
            FileObject object = fileObjects[i];
            // Anything that is neither folder nor file, such as a path that does not exist, aborts
            // the whole listing with FileNotFoundException.
            FileType objectType = object.getType();
            // Without recursion a folder is skipped entirely, not reported.
            if(objectType.hasChildren()){ // list contents when folder
                if(recurseFolders)
                    addFileContents(object.getChildren(), recurseFolders,
                            contentListToAddTo);
            } else if(objectType.hasContent()){ // obtain content when file
                contentListToAddTo.add(object.getContent());
            } else
                throw new FileNotFoundException("Invalid file (has neither " +
                        "content nor children): " + object.getURL());
        }
    }

    /**
     * Gzip compresses an array of bytes: Writes the array to a
     * gzip-compressed output stream which is returned as byte array
     * afterwards.
     * @param bytes bytes to compress
     * @return compressed bytes
     */
    public static byte[] compress(byte[] bytes) throws IOException {
        ByteArrayOutputStream compressedStream = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutputStream =
                new GZIPOutputStream(compressedStream);
        try {
            gzipOutputStream.write(bytes);
        } finally {
            // The gzip trailer is only written on close, so closing must happen before
            // toByteArray(). A failure while closing is only logged, not rethrown.
            tryToClose(gzipOutputStream);
        }
        return compressedStream.toByteArray();
    }

    /**
     * Fetches content of files and/or folder contents
     * denoted by paths relative to current working directory.
     * 
     * @param sourceFiles  list of relative paths from user directory
     * @param subfolders  obtain files from subfolders (recursively)
     * @return file contents
     * @see #userDir()
     */
    public static FileContent[] listFileContents(String[] sourceFiles,
            boolean subfolders)
            throws IOException {
        FileSystemManager manager = VFS.getManager();
        // Relative paths are resolved against the working directory, not the home directory.
        FileObject currentDir =
                manager.toFileObject(new File(userDir()));
        FileObject[] fileObjects = new FileObject[sourceFiles.length];
        // obtain relative paths
        for (int i = 0; i < sourceFiles.length; i++) {
            fileObjects[i] = manager.resolveFile(currentDir, sourceFiles[i]);
        }
        List<FileContent> contentList =
                new ArrayList<FileContent>(sourceFiles.length);
        addFileContents(fileObjects, subfolders, contentList);
        return contentList.toArray(new FileContent[contentList.size()]);
    }

    /**
     * Opens a reader on the content of provided file. Encoding information
     * from file is used.
     * @return reader
     */
    public static Reader openReader(FileContent fileContent) throws
            FileSystemException, UnsupportedEncodingException {
        // The content is assumed to be text; without a known encoding the
        // platform default is used.
        String charset = fileContent.getContentInfo().getContentEncoding();
        InputStream input = fileContent.getInputStream();
        if(charset != null){
            return new InputStreamReader(input, charset);
        } else
            return new InputStreamReader(input);
    }
    
    /**
     * Reads all characters of a reader into a string.
     */
    public static String readToString(Reader input) throws IOException {
        StringBuilder builder = new StringBuilder();
        char[] readTo = new char[STANDARD_BLOCK_SIZE];
        int blockSize;
        // read() returns -1 only at the end of input, so the loop runs until then. The reader is
        // left open, and closing it is up to the caller.
        while((blockSize = input.read(readTo)) > -1)
            builder.append(readTo, 0, blockSize);
        return builder.toString();
    }

    /**
     * Gzip uncompresses an array of bytes: Converts array into input stream,
     * gzip-uncompresses it and returns all bytes read as byte array again.
     * @param bytes bytes to uncompress
     * @return uncompressed bytes
     */
    public static byte[] uncompress(byte[] bytes) throws IOException {
        ByteArrayInputStream compressedStream =
                new ByteArrayInputStream(bytes);
        InputStream uncompressionStream =
                new GZIPInputStream(compressedStream);
        // Throws IOException if the bytes are not gzip data. The whole uncompressed content is
        // held in memory.
        return IOUtils.toByteArray(uncompressionStream);
    }

    /**
     * Reads the next byte from an input stream, or throws an EOF exception.
     */
    public static byte readExpectedByte(InputStream in)
            throws EOFException, IOException {
        int read = in.read();
        // read() returns 0 to 255, or -1 at the end. The cast below maps values above 127 to
        // negatives, e.g. 200 becomes -56.
        if (read < 0) {
            throw new EOFException(NLStego.RES.getString("io/unexpected-eos"));
        }
        return (byte) read;
    }

    /**
     * Path to the current working directory when the program was called.
     * @see System#getProperty(java.lang.String)
     */
    public static String userDir() {
        return System.getProperty("user.dir");
    }

    /**
     * Path to the current user's "home" directory.
     * @see System#getProperty(java.lang.String)
     */
    public static String userHome() {
        return System.getProperty("user.home");
    }

    /**
     * Tries to close an input stream, catching exceptions.
     * @return whether the stream could be closed without caught exceptions
     */
    public static boolean tryToClose(InputStream stream) {
        // Returns false for a null stream as well as for a failed close, and never throws. The
        // other three overloads behave the same and differ only in the message key.
        boolean closed = false;
        if (stream != null) {
            try {
                stream.close();
                closed = true;
            } catch (IOException ex) {
                NLStego.LOG.warn(MessageFormat
                                .format(NLStego.RES.getString("IO/" +
                                "close-instream.warn"), stream, ex.toString()));
            }
        }
        return closed;
    }

    /**
     * Tries to close an output stream, catching exceptions.
     * @see #tryToClose(java.io.InputStream)
     */
    public static boolean tryToClose(OutputStream stream) {
        boolean closed = false;
        if (stream != null) {
            try {
                stream.close();
                closed = true;
            } catch (IOException ex) {
                NLStego.LOG.warn(MessageFormat
                                .format(NLStego.RES.getString("IO/" +
                                "close-outstream.warn"), stream, ex.toString()));
            }
        }
        return closed;
    }

    /**
     * Tries to close a reader, catching exceptions.
     * @see #tryToClose(java.io.InputStream)
     */
    public static boolean tryToClose(Reader stream) {
        boolean closed = false;
        if (stream != null) {
            try {
                stream.close();
                closed = true;
            } catch (IOException ex) {
                NLStego.LOG.warn(MessageFormat
                                .format(NLStego.RES.getString("IO/" +
                                "close-reader.warn"), stream, ex.toString()));
            }
        }
        return closed;
    }

    /**
     * Tries to close a writer, catching exceptions.
     * @see #tryToClose(java.io.InputStream)
     */
    public static boolean tryToClose(Writer stream) {
        boolean closed = false;
        if (stream != null) {
            try {
                stream.close();
                closed = true;
            } catch (IOException ex) {
                NLStego.LOG.warn(MessageFormat
                                .format(NLStego.RES.getString("IO/" +
                                "close-writer.warn"), stream, ex.toString()));
            }
        }
        return closed;
    }

    /**
     * Only static methods; no instances are created.
     */
    private InOutUtils() {
    }

}
