package com.torlelin.util.uniquexpath2;

import java.util.List;
import java.util.function.BiConsumer;

/**
 * Exposes a tree of elements of type T to the XPath code.
 */
public interface TreeProvider<T> {

    /**
     * UniqueXpathGenerator2 never asks for the root's parent; its recursion stops at the root.
     */
    T getParent(T element);

    /**
     * XpathEvaluator calls getChildren only when this returns true.
     */
    boolean hasChildren(T element);

    List<T> getChildren(T element);

    Object getProperty(T element, String name);

    void forEachProperty(T element, BiConsumer<String, Object> consumer);

    String getTagName(T element);

    default XpathEvaluator<T> createXpathEvaluator(SignificantPropertyProvider<T> propertyProvider, T root) {
        return new XpathEvaluator<>(this, propertyProvider, root);
    }
}
