package com.torlelin.util.uniquexpath2;

/**
 * Gives an element an XPath that matches it alone.
 */
public interface UniqueXpath<T> {

    String getXpath(T element);
}
