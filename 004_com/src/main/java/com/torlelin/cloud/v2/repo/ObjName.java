/*
 * Splits qualified "page.local" names and checks that both parts are word characters.
 */
package com.torlelin.cloud.v2.repo;

import java.text.MessageFormat;
import java.util.regex.Pattern;

class ObjName {

    public static final char SEPARATOR = '.';
    private static final Pattern pattern = Pattern.compile("\\w+");
    public final String pageName;
    public final String localName;

    public ObjName(String pageName, String localName) {
        this.pageName = pageName;
        this.localName = localName;
    }

    public static ObjName of(Obj obj) {
        return new ObjName(obj.getPage().getName(), obj.getName());
    }

    public static ObjName parse(String qName) {
        // The split is at the first dot, so "A.b.c" gives page "A" and local "b.c". isValid then
        // rejects that local part.
        int index = qName.indexOf(SEPARATOR);
        if (index == -1) {
            throw new IllegalArgumentException(MessageFormat
                    .format("The expected name format is \"pageName.objectName\", was \"{0}\"", qName));
        }
        return new ObjName(qName.substring(0, index), qName.substring(index + 1));
    }

    @Override
    public String toString() {
        return pageName + SEPARATOR + localName;
    }

    /**
     * \w+ allows letters, digits and underscore and needs at least one character, so "Home." or
     * ".x" fail.
     */
    public boolean isValid() {
        return pattern.matcher(pageName).matches() && pattern.matcher(localName).matches();
    }

}
