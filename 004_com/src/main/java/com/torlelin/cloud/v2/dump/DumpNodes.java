/*
 * Static helpers that navigate a DumpNode tree through its parent links and its parents' child
 * lists. They find the root, depth, ancestors and siblings, and they flatten attributes. Each of
 * them depends on _parent having been set by postConstruct or addChild; an unlinked node acts as
 * its own root. createUniqueXpathGenerator connects a tree to the xpath generator through
 * DumpNodeTree.PROVIDER.
 */
package com.torlelin.cloud.v2.dump;

import com.torlelin.util.uniquexpath2.SignificantPropertyProvider;
import com.torlelin.util.uniquexpath2.UniqueXpath;
import com.torlelin.util.uniquexpath2.UniqueXpathGenerator2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DumpNodes {
    public static DumpNode getRoot(DumpNode n) {
        while (n.getParent() != null) {
            n = n.getParent();
        }
        return n;
    }

    /**
     * Counts the parent links up to the root, so the root is level 0 and its children are level 1.
     */
    public static int getLevel(DumpNode dumpNode) {
        DumpNode n = dumpNode;
        int i = 0;
        while ((n = n.getParent()) != null) i++;
        return i;
    }

    /**
     * A level of zero or less returns n itself; asking for more levels than exist returns null.
     */
    public static DumpNode getParent(DumpNode n, int level) {
        while (level > 0) {
            n = n.getParent();
            if (n == null) return null;
            level--;
        }
        return n;
    }

    /**
     * The array starts with n and ends with the root.
     */
    public static DumpNode[] getPathToRoot(DumpNode n) {
        List<DumpNode> result = new ArrayList<>();
        while (n != null) {
            result.add(n);
            n = n.getParent();
        }
        return result.toArray(new DumpNode[result.size()]);
    }

    /**
     * find path from the node up to the root, stopping at the root container
     *
     * @param n base node for the search
     */
    public static DumpNode[] getPathToRootWithoutContainer(DumpNode n) {
        List<DumpNode> result = new ArrayList<>();
        // The root container and everything above it are left out; when no node on the path is a
        // root container, the whole path to the root is returned.
        while (n != null && !n.isRootContainer()) {
            result.add(n);
            n = n.getParent();
        }
        return result.toArray(new DumpNode[result.size()]);
    }

    public static DumpNode getPrecedingSibling(DumpNode n) {
        return getSibling(n, -1);
    }

    public static DumpNode getFollowingSibling(DumpNode n) {
        return getSibling(n, +1);
    }

    private static DumpNode getSibling(DumpNode n, int offset) {
        DumpNode parent = n.getParent();
        if (parent == null) return null;
        List<DumpNode> children = parent.getChildren();
        assert children != null;
        // DumpNode does not override equals, so the lookup matches by identity and finds this
        // exact node.
        int pos = children.indexOf(n);
        assert pos >= 0; // should be found
        pos += offset;
        // The first child has no preceding sibling and the last child has no following sibling, so
        // both ends return null.
        if (pos < 0 || pos >= children.size()) return null;
        return children.get(pos);
    }

    /**
     * Field attributes go in first, so a map entry with the same name overwrites them; a HashMap
     * does not keep the order of attributes.
     */
    public static Map<String, Object> getAttributes(DumpNode n) {
        Map<String, Object> result = new HashMap<>();
        n.forEachAttributeField(result::put);
        if (n._attributes != null) result.putAll(n._attributes);
        return result;
    }

    public static UniqueXpath<DumpNode> createUniqueXpathGenerator(DumpNode root, SignificantPropertyProvider<DumpNode> propertyProvider) {
        return new UniqueXpathGenerator2<>(DumpNodeTree.PROVIDER, propertyProvider, root);
    }
}
