package net.velrolor.nlstego.util;

import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.velrolor.nlstego.NLStego;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Internet content type consisting of MIME type and character set,
 * constructed from a "Content-type" value found in a HTTP header.
 */
public final class ContentType {
    /**
     * The key name for a MIME type.
     */
    public static final String KEY_MIME_TYPE = "MIME-Type";
    /** MIME type for HTML documents */
    public static final String MIME_HTML = "text/html";
    /** MIME type for plain text */
    public static final String MIME_PLAIN = "text/plain";

    /**
     * Pattern: First match group is mime type, second match group is character
     * set (if present).
     */
    private final static Pattern CONTENT_TYPE_PATTERN =
            Pattern.compile("([^\\s;]+)(?:.*?;\\s*charset\\s*=" +
            "\\s*\"?([^\\s;\"]*)\"?\\s*;?)?", Pattern.CASE_INSENSITIVE);

    /**
     * Creates a content type structure by parsing a
     * "Content-type" value (for example "text/html; charset=iso-8859-1").
     * @return parsed content type
     */
    public static ContentType determineContentType(String headerValue){
        String mimeType = null;
        String charset = null;

        // A null or empty value yields a content type with both fields null and logs no warning.
        if(StringUtils.isNotEmpty(headerValue)){
            Matcher matcher = CONTENT_TYPE_PATTERN.matcher(headerValue);
            // find() is used rather than matches(), so parameters after the charset are ignored.
            // It fails only when the value holds nothing but whitespace and semicolons.
            if(matcher.find()){
                mimeType = matcher.group(1);
                // This is null when no charset parameter is present. Surrounding quotes are
                // already stripped, so charset="UTF-8" gives UTF-8.
                charset = matcher.group(2 );
            } else
                NLStego.LOG.warn(MessageFormat.format(NLStego.RES
                        .getString("contenttype/invalid.warn"), headerValue));
        }
        return new ContentType(mimeType, charset);
    }

    /**
     * The character set specified in the content type, if any, as a string
     * (in the case it was given).
     */
    private final String charset;
    /**
     * The media type specified in the content type, as a lower-case string
     * (e.g. text/html).
     */
    private final String mimeType;

    /**
     * Creates a new content type instance.
     * @see #determineContentType(String)
     */
    private ContentType(String mimeType, String charset) {
        // Only the MIME type is lower-cased, and StringUtils.lowerCase passes null through. The
        // charset keeps its case, e.g. "Text/HTML; charset=ISO-8859-1" gives "text/html" and
        // "ISO-8859-1".
        this.mimeType = StringUtils.lowerCase(mimeType);
        this.charset = charset;
    }

    /**
     * The character set specified in the content type, if any.
     */
    public String getCharset() {
        return charset;
    }

    /**
     * The media type specified in the content type.
     */
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("mime type", mimeType)
                .append("charset", charset).toString();
    }
    
}
