package net.velrolor.nlstego;

import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds what the library's classes share: one log and the bundle of their
 * messages.
 */
public final class NLStego {
    /** Log of the library. */
    public static final Log LOG = LogFactory.getLog(NLStego.class);
    /**
     * Messages of the library, read by key and filled in with
     * {@link java.text.MessageFormat} where they take arguments.
     */
    public static final ResourceBundle RES =
            ResourceBundle.getBundle("net.velrolor.nlstego.messages");

    /**
     * Only static members; no instances are created.
     */
    private NLStego() {
    }
}
