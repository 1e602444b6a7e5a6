package com.torlelin.util.uniquexpath2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Evaluates XPath over a DOM copy of a tree, whose attributes are the significant properties of
 * each element.
 */
public class XpathEvaluator<T> {
    private static final String DEFAULT_TAG = "node";

    private final TreeProvider<T> tree;
    private final SignificantPropertyProvider<T> propertyProvider;
    private final Document document;
    private final Map<Node, T> elements = new HashMap<>();

    public XpathEvaluator(TreeProvider<T> tree, SignificantPropertyProvider<T> propertyProvider, T root) {
        this.tree = tree;
        this.propertyProvider = propertyProvider;
        try {
            // A fresh empty document per evaluator; nothing is parsed.
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        // The whole tree is copied once; later changes to it are not reflected.
        document.appendChild(toDom(root));
    }

    private Element toDom(T element) {
        // A null or invalid tag falls back to "node"; UniqueXpathGenerator2 uses * and never
        // depends on tag names.
        Element node = createElement(tree.getTagName(element));
        forEachSignificantProperty(tree, propertyProvider, element, (name, value) -> setAttribute(node, name, value));
        // Every element is mapped, parents and children alike, keyed by its DOM node.
        elements.put(node, element);
        // Children are read only when hasChildren says there are some.
        if (tree.hasChildren(element)) {
            for (T child : tree.getChildren(element)) {
                node.appendChild(toDom(child));
            }
        }
        return node;
    }

    /**
     * Passes each significant property of the element, with its value, to the consumer.
     */
    static <T> void forEachSignificantProperty(TreeProvider<T> tree, SignificantPropertyProvider<T> propertyProvider, T element,
                                               BiConsumer<String, Object> consumer) {
        List<SignificantPropertyProvider.Property> properties = propertyProvider.getSignificantProperties(element);
        // Null means all properties, through TreeProvider.forEachProperty; an empty list means
        // none.
        if (properties == null) {
            tree.forEachProperty(element, consumer);
        } else {
            for (SignificantPropertyProvider.Property property : properties) {
                // Each listed property is passed even when its value is null; the consumers drop
                // nulls themselves.
                consumer.accept(property.getName(), tree.getProperty(element, property.getName()));
            }
        }
    }

    private Element createElement(String tagName) {
        if (tagName != null) {
            try {
                return document.createElement(tagName);
            } catch (DOMException e) {
                // not a valid XML name
            }
        }
        // "node" is a valid name, so this call does not throw.
        return document.createElement(DEFAULT_TAG);
    }

    private static void setAttribute(Element node, String name, Object value) {
        // Null values get no attribute, so conditions on that name do not match the element.
        if (value == null) {
            return;
        }
        try {
            // Values become strings, so an XPath compares them as text; e.g. 5 and "5" match
            // alike.
            node.setAttribute(name, String.valueOf(value));
        } catch (DOMException e) {
            // not a valid XML name, the property cannot take part in an XPath
        }
    }

    /**
     * The elements that match, in document order.
     *
     * @throws IllegalArgumentException if the expression is not valid XPath
     */
    public List<T> evaluate(String xpath) {
        NodeList nodes;
        try {
            // A new XPath object each call, so evaluate keeps no XPath state between calls.
            nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            // Callers get an unchecked exception with the expression in its message.
            throw new IllegalArgumentException("Invalid XPath " + xpath, e);
        }
        List<T> result = new ArrayList<>(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            T element = elements.get(nodes.item(i));
            if (element != null) {
                result.add(element);
            }
        }
        return result;
    }
}
