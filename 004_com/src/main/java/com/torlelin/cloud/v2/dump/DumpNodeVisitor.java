package com.torlelin.cloud.v2.dump;

/**
 * Callback for DumpNode.walkTree in pre-order.
 */
public interface DumpNodeVisitor {
    /**
     * Visit the `element`.
     *
     * @return `true` if we want to visit children recursively
     */
    boolean visit(DumpNode element);

    /**
     * Called only when visit returned true and the element has at least one child.
     */
    default void preVisitChildren(DumpNode element) {
    }

    default void postVisitChildren(DumpNode element) {
    }
}
