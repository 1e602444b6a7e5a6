/*
 * Models one element of a UI tree that is read from and written to JSON through a lazily built
 * Gson instance carrying DumpNodeTypeAdapterFactory. Six properties (x, y, width, height, id,
 * onScreen) are real fields, and every other attribute lives in an insertion-ordered map; get, has
 * and forEachAttribute merge both views. Parent links are transient and are rebuilt by
 * postConstruct or addChild. Trees can be walked with a visitor, with forEach or as a pre-order
 * stream. Calling initUniqueKeys on the root stores, for each node, the names of attributes whose
 * key=value pair occurs exactly once in the tree; getUniqueKeys later parses them through a shared
 * cache.
 */
package com.torlelin.cloud.v2.dump;

import com.torlelin.util.uniquexpath2.SignificantPropertyProvider;
import com.torlelin.util.uniquexpath2.XpathEvaluator;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * {@link DumpNode} class represents a UI element in the AUT UI tree
 *
 *
 */
public final class  DumpNode implements Cloneable {

    /**
     * Holder-class idiom: the JVM builds the Gson instance the first time getGson touches this
     * class, and class initialisation makes that one-time build thread-safe without locking.
     */
    private static class GsonHolder {
        static final Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(new DumpNodeTypeAdapterFactory())
                .create();
    }

    public static Gson getGson() {
        return GsonHolder.gson;
    }

    /**
     * Decodes the stream as UTF-8; the try-with-resources closes the reader, and with it the
     * caller's input stream, even when parsing fails.
     */
    public static DumpNode read(InputStream input) throws IOException {
        try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            return getGson().fromJson(new BufferedReader(reader), DumpNode.class);
        }
    }

    public static DumpNode parse(String json) {
        return getGson().fromJson(json, DumpNode.class);
    }

    public static void write(DumpNode element, Writer writer) {
        getGson().toJson(element, DumpNode.class, writer);
    }

    public enum Type {
        WEB,
        INSTRUMENTED,
        NONINSTRUMENTED
    }

    /**
     * Maps the attribute names stored as real fields to getters; set uses the keys to decide
     * between reflection and the map, while get, has and hasFields read through the functions.
     * Each key must equal a declared field name, or set ends in an AssertionError.
     */
    private static final Map<String, Function<DumpNode, Object>> FIELDS = new HashMap<>();

    static {
        FIELDS.put("x", (DumpNode n) -> n.x);
        FIELDS.put("y", (DumpNode n) -> n.y);
        FIELDS.put("width", (DumpNode n) -> n.width);
        FIELDS.put("height", (DumpNode n) -> n.height);
        FIELDS.put("id", (DumpNode n) -> n.id);
        FIELDS.put("onScreen", (DumpNode n) -> n.onScreen);
    }

    /**
     * Attribute names left out of unique-key counting: position, size and element type say nothing
     * stable about which element it is.
     */
    private static final Set<String> ignoreUnique = new HashSet<>();

    static {
        ignoreUnique.add("x");
        ignoreUnique.add("y");
        ignoreUnique.add("width");
        ignoreUnique.add("height");
        ignoreUnique.add("bounds");
        ignoreUnique.add("dumpElementType");
    }

    private String id;
    private Type dumpElementType;
    private List<DumpNode> children;
    private Integer x;
    private Integer y;
    private Integer width;
    private Integer height;
    private Boolean onScreen;
    /**
     * Attributes without a dedicated field, kept in insertion order; it stays null until
     * setAttribute stores the first non-null value.
     */
    transient Map<String, Object> _attributes;

    /**
     * Comma-separated attribute names such as "id,text", written by initUniqueKeys; null when the
     * node has no unique pair.
     */
    private String uniqueKeys;

    // fields starting with _ are excluded internal fields
    private transient DumpNode _parent;

    protected DumpNode() {
    }

    public String getId() {
        return id;
    }

    public Type getDumpElementType() {
        return dumpElementType;
    }

    public boolean hasChildren() {
        return children != null && !children.isEmpty();
    }

    /**
     * A null value is dropped, so an absent attribute and a null one look the same to get and has.
     */
    void setAttribute(String name, Object value) {
        if (value == null) return;
        if (_attributes == null) _attributes = new LinkedHashMap<>();
        _attributes.put(name, value);
    }

    /**
     * Links only the direct children to this node, so each node that has children needs its own
     * call for getParent to work across the whole tree.
     */
    void postConstruct() {
        if (children != null) for (DumpNode child : children) child._parent = this;
    }

    void addChild(DumpNode child) {
        // The check runs only with assertions enabled; without them a child can end up in two
        // lists with its parent overwritten.
        assert child._parent == null : "Child is already added somewhere";
        if (children == null) children = new ArrayList<>();
        children.add(child);
        child._parent = this;
    }

    @SuppressWarnings("SpellCheckingInspection")
    void set(String name, Object value) {
        if (FIELDS.containsKey(name)) {
            try {
                Field f = getClass().getDeclaredField(name);
                f.setAccessible(true);
                f.set(this, value);
            } catch (ReflectiveOperationException e) {
                // should not happen, see `FIELDS` for field names and this class for fields definitions
                throw new AssertionError(e);
            }
        } else {
            setAttribute(name, value);
        }
    }

    public List<DumpNode> getChildren() {
        // Returns the live child list when there is one, so callers must not add to the shared
        // empty list.
        return children != null ? children : Collections.emptyList();
    }

    public Integer getX() {
        return x;
    }

    public Integer getY() {
        return y;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public Boolean getOnScreen() {
        return onScreen;
    }

    public DumpNode getParent() {
        return _parent;
    }

    public void walkTree(DumpNodeVisitor visitor) {
        // A false result skips the whole subtree, including both hooks; the hooks run only for
        // nodes that actually have children.
        if (!visitor.visit(this)) return;
        if (children == null || children.isEmpty()) return;
        visitor.preVisitChildren(this);
        for (DumpNode child : children) {
            child.walkTree(visitor);
        }
        visitor.postVisitChildren(this);
    }

    public void forEach(Consumer<DumpNode> consumer) {
        // Depth-first pre-order: a parent is passed on before its children, and recursion depth
        // equals tree depth.
        consumer.accept(this);
        if (children != null) for (DumpNode child : children) {
            child.forEach(consumer);
        }
    }

    /**
     * The stream is built lazily and yields nodes in the same pre-order as forEach.
     */
    public Stream<DumpNode> stream() {
        final Stream<DumpNode> thisOnlyStream = Stream.of(this);

        if (hasChildren()) {
            return Stream.concat(
                    thisOnlyStream,
                    children.stream().flatMap(DumpNode::stream)
            );
        } else {
            return thisOnlyStream;
        }
    }

    public void forEachAttribute(BiConsumer<String, Object> consumer) {
        // Field attributes come first in the fixed order x, y, width, height, id, onScreen,
        // followed by map entries in insertion order.
        forEachAttributeField(consumer);
        if (_attributes != null) for (Map.Entry<String, Object> e : _attributes.entrySet()) {
            consumer.accept(e.getKey(), e.getValue());
        }
    }

    void forEachAttributeField(BiConsumer<String, Object> consumer) {
        if (x != null) consumer.accept("x", x);
        if (y != null) consumer.accept("y", y);
        if (width != null) consumer.accept("width", width);
        if (height != null) consumer.accept("height", height);
        if (id != null) consumer.accept("id", id);
        if (onScreen != null) consumer.accept("onScreen", onScreen);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    static boolean canUseAsUnique(String key) {
        return !ignoreUnique.contains(key);
    }

    /**
     * A mutable counter, so the lambda can increment a map value in place instead of replacing
     * boxed Integers.
     */
    private static class MutableInt {
        int value;
    }

    /**
     * Initialize the unique keys for all elements.
     * Should be called once for the root node.
     * <p>
     * NOTE: this method is not thread-safe.
     *
     * @see #getUniqueKeys()
     */
    public void initUniqueKeys() {
        assert _parent == null : "Should be called on the root node";

        final Map<String, MutableInt> map = new HashMap<>();

        // create map of `attribute -> count`
        forEach(element -> element.forEachAttribute((String key, Object value)
                -> {
            if (!canUseAsUnique(key)) return;
            map.computeIfAbsent(key + '=' + value, k -> new MutableInt()).value++;
        }));

        // One builder is reused and reset for each element, so elements are handled strictly one
        // after another.
        final StringBuilder uniqueKeys = new StringBuilder();

        forEach(element -> {
            uniqueKeys.setLength(0);

            element.forEachAttribute((String key, Object value)
                    -> {
                if (!canUseAsUnique(key)) return;
                MutableInt count = map.get(key + '=' + value);
                // Only a pair with count 1 marks its key as unique: a node with id=btn1 seen once
                // and text=OK seen twice gets "id", not "id,text".
                if (count != null && count.value == 1) {
                    if (uniqueKeys.length() != 0) uniqueKeys.append(',');
                    uniqueKeys.append(key);
                }
            });

            element.uniqueKeys = uniqueKeys.length() != 0 ? uniqueKeys.toString() : null;
        });
    }

    private Object getAttributeField(String name) {
        Function<DumpNode, Object> f = FIELDS.get(name);
        return f != null ? f.apply(this) : null;
    }

    /**
     * Check if the element has the attribute with the given `key`.
     *
     * @return `true` if the element has the attribute
     */
    public boolean has(String key) {
        // && binds before ||, so this is true when the map holds the key or when the matching
        // field is non-null.
        return _attributes != null && _attributes.containsKey(key) || getAttributeField(key) != null;
    }

    /**
     * Get the attribute value by the given `key`.
     *
     * @return the attribute value or `null` if not present
     */
    public Object get(String key) {
        // A map entry shadows a field of the same name; the field is read only when the map has no
        // non-null value.
        if (_attributes != null) {
            Object value = _attributes.get(key);
            if (value != null) return value;
        }
        return getAttributeField(key);
    }

    /**
     * Get the attribute value by the given `key`.
     *
     * @return the attribute value or `null` if not present
     */
    public String getString(String key) {
        Object value = get(key);
        return value != null ? value.toString() : null;
    }

    /**
     * Check unique keys presence
     */
    public boolean hasUniqueKeys() {
        return uniqueKeys != null && !uniqueKeys.isEmpty();
    }

    /**
     * Get the unique keys for the element.
     * Should be called after {@link #initUniqueKeys()}.
     * <p>
     * NOTE: the parsed value is kept in a shared cache.
     *
     * @return the unique keys (or an empty set if no unique keys are available)
     * @see #initUniqueKeys()
     */
    public Set<String> getUniqueKeys() {
        // The returned set comes from a cache shared between nodes and must not be modified; a
        // null or empty key string gives an empty set.
        return DumpNodeUniqueKeyParser.parse(uniqueKeys);
    }

    public boolean isUniqueKey(String key) {
        return DumpNodeUniqueKeyParser.parse(uniqueKeys).contains(key);
    }

    /**
     * True only when the node has no map attributes, no children and no non-null field.
     */
    boolean isEmpty() {
        return (_attributes == null || _attributes.isEmpty())
                && (!hasChildren())
                && !hasFields();
    }

    private boolean hasFields() {
        for (Function<DumpNode, Object> f : FIELDS.values()) {
            if (f.apply(this) != null) return true;
        }
        return false;
    }

    public String toJSON() {
        return getGson().toJson(this, DumpNode.class);
    }

    @Override
    public String toString() {
        // Returns null when the node has no map attributes; DumpNodeTree uses this value as the
        // tag name.
        return _attributes != null ? DumpUtils.getNodeName(_attributes) : null;
    }

    public boolean hasCoordinates() {
        return x != null && y != null && width != null && height != null;
    }

    public boolean hasArea() {
        // Unlike hasCoordinates, this needs a positive width and height, so a 0×0 element has
        // coordinates but no area.
        return x != null && y != null && width != null && width > 0 && height != null && height > 0;
    }

    public boolean containsPoint(int x, int y) {
        // Right and bottom edges are excluded: x=10 with width=5 contains x values 10 to 14 but
        // not 15.
        return hasCoordinates()
                && this.x <= x && x < this.x + this.width
                && this.y <= y && y < this.y + this.height;
    }

    /**
     * Accepts a Boolean or the exact strings "true" and "false"; any other value, including
     * "TRUE", yields null.
     */
    public Boolean getBoolean(String name) {
        Object a = get(name);
        if (a instanceof Boolean) return (Boolean) a;
        if (a instanceof String) {
            if ("true".equals(a)) return Boolean.TRUE;
            if ("false".equals(a)) return Boolean.FALSE;
        }
        return null;
    }

    public boolean isRootContainer() {
        return _parent == null
                && !hasCoordinates()
                && Boolean.FALSE.equals(onScreen)
                && Boolean.FALSE.equals(getBoolean("visible"));
    }

    /**
     * Get the bounding box for all on-screen children elements.
     * <p>
     * If `hasCoordinates()` returns `true`, return a bounding box for itself.
     */
    public Bounds getScreenBoundingBox() {
        // Only direct children are looked at; a child is skipped when onScreen is explicitly false
        // (null counts as on screen) or when it lacks coordinates.
        if (hasCoordinates()) return new Rect(this);

        Rect rect = null;
        for (DumpNode child : getChildren()) {
            if (Boolean.FALSE.equals(child.onScreen)) continue;
            if (!child.hasCoordinates()) continue;
            Rect childRect = new Rect(child);
            rect = rect != null ? rect.union(childRect) : childRect;
        }
        return rect != null ? rect : UndefinedRect.UNDEFINED_BOUNDING_BOX;
    }

    public interface Bounds {
        boolean hasCoordinates();

        boolean intersects(DumpNode dn);

        boolean isOffScreen(DumpNode dn);

        int getMinX();

        int getMinY();

        int getWidth();

        int getHeight();
    }

    @Override
    public DumpNode clone() {
        DumpNode clone;
        try {
            clone = (DumpNode) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
        if (clone._attributes != null) {
            clone._attributes = new LinkedHashMap<>(clone._attributes);
        }
        clone._parent = null;
        clone.children = null;
        return clone;
    }

    public XpathEvaluator<DumpNode> createXPathEvaluator() {
        return DumpNodeTree.PROVIDER.createXpathEvaluator(SignificantPropertyProvider.getOpenPropertyProvider(), this);
    }

    public DumpIconType getNodeIconType() {
        return DumpUtils.getNodeIconType(_attributes, dumpElementType);
    }
}
