/*
 * Singleton adapter that lets the generic xpath code navigate DumpNode trees; each method
 * delegates directly to the matching DumpNode method.
 */
package com.torlelin.cloud.v2.dump;

import com.torlelin.util.uniquexpath2.TreeProvider;

import java.util.List;
import java.util.function.BiConsumer;

public enum DumpNodeTree implements TreeProvider<DumpNode> {
    PROVIDER;

    @Override
    public DumpNode getParent(DumpNode element) {
        return element.getParent();
    }

    @Override
    public boolean hasChildren(DumpNode element) {
        return element.hasChildren();
    }

    @Override
    public List<DumpNode> getChildren(DumpNode element) {
        return element.getChildren();
    }

    @Override
    public Object getProperty(DumpNode element, String name) {
        return element.get(name);
    }

    @Override
    public void forEachProperty(DumpNode element, BiConsumer<String, Object> consumer) {
        element.forEachAttribute(consumer);
    }

    @Override
    public String getTagName(DumpNode element) {
        // The tag name is the node's toString value, which is null for a node without map
        // attributes.
        return element.toString();
    }
}
