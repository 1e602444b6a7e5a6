/*
 * Looks up user-facing text in a resource bundle named after the ObjStatus class. A missing key
 * never throws and gives the key in brackets instead, e.g. "[missingProperty]".
 */
package com.torlelin.cloud.v2.repo;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

class Messages {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(ObjStatus.class.getName());

    public static String getMessage(String key) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return "[" + key + "]";
        }
    }

    public static String getMessage(String key, Object... arguments) {
        String message;
        try {
            message = BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return "[" + key + "]";
        }
        // Fills the {0}, {1} placeholders in order, e.g. "missing {0}" with "json" gives "missing
        // json". A missing key returns its bracketed form before any arguments are applied.
        return MessageFormat.format(message, arguments);
    }

}
