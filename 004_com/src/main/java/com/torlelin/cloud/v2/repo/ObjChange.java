/*
 * Describes a requested edit to an Obj, where each null field means "leave as is".
 */
package com.torlelin.cloud.v2.repo;

import java.util.Properties;

public class ObjChange {

    public String qName;
    public String by;
    public String expression;

    /**
     * True only when a set field differs from the stored value. qName plays no part here.
     */
    boolean isChange(Properties properties) {
        return (by != null && !by.equals(properties.get(Obj.PROP_BY)))
                || (expression != null && !expression.equals(properties.get(Obj.PROP_EXPRESSION)));
    }

    /**
     * A rename needs a set qName that differs from the current "page.name".
     */
    boolean isRename(Obj obj) {
        return qName != null && !qName.equals(obj.getQualifiedName());
    }

}
