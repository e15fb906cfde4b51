/*
 * Writes debug lines through java.util.logging to a logger named by the tag.
 */
package rogo.iot.module.platform;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Debug log: one line of the tag and its arguments, at FINE.
 */
public class ILogR {

    public static void D(String tag, Object... args) {
        Logger logger = Logger.getLogger(tag);
        // The line is built only when FINE is enabled; the arguments are joined with single
        // spaces, and a null argument appears as null.
        if (logger.isLoggable(Level.FINE)) {
            StringBuilder line = new StringBuilder(tag);
            for (Object arg : args) {
                line.append(' ').append(arg);
            }
            logger.fine(line.toString());
        }
    }
}
