package com.torlelin.util.uniquexpath2;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Builds XPaths from the significant properties: one property, then two, then a step below the
 * parent's XPath, by properties or by position.
 */
public class UniqueXpathGenerator2<T> implements UniqueXpath<T> {
    /**
     * Names that could break the expression give no condition; e.g. "resource-id" passes, "a b"
     * does not.
     */
    private static final Pattern ATTRIBUTE_NAME = Pattern.compile("[A-Za-z_][\\w.-]*");

    private final TreeProvider<T> tree;
    private final SignificantPropertyProvider<T> propertyProvider;
    private final T root;
    private final XpathEvaluator<T> evaluator;

    public UniqueXpathGenerator2(TreeProvider<T> tree, SignificantPropertyProvider<T> propertyProvider, T root) {
        this.tree = tree;
        this.propertyProvider = propertyProvider;
        this.root = root;
        // The DOM is built once here from every property; later changes to the tree are not seen
        // by getXpath.
        this.evaluator = tree.createXpathEvaluator(SignificantPropertyProvider.getOpenPropertyProvider(), root);
    }

    @Override
    public String getXpath(T element) {
        // Identity, not equals, as in isUnique and the sibling search; the recursion up the
        // parents ends here.
        if (element == root) {
            return "/*";
        }
        List<String> conditions = conditions(element);
        for (String condition : conditions) {
            String xpath = "//*[" + condition + "]";
            if (isUnique(xpath, element)) {
                return xpath;
            }
        }
        // Pairs in list order; e.g. conditions a, b, c try a and b, then a and c, then b and c.
        for (int i = 0; i < conditions.size(); i++) {
            for (int j = i + 1; j < conditions.size(); j++) {
                String xpath = "//*[" + conditions.get(i) + " and " + conditions.get(j) + "]";
                if (isUnique(xpath, element)) {
                    return xpath;
                }
            }
        }
        // Each call climbs one parent, so recursion depth is bounded by the element's depth.
        T parent = tree.getParent(element);
        String parentXpath = getXpath(parent);
        if (!conditions.isEmpty()) {
            // From here on the result is relative to the parent's own unique XPath.
            String xpath = parentXpath + "/*[" + String.join(" and ", conditions) + "]";
            if (isUnique(xpath, element)) {
                return xpath;
            }
        }
        List<T> siblings = tree.getChildren(parent);
        for (int i = 0; i < siblings.size(); i++) {
            if (siblings.get(i) == element) {
                return parentXpath + "/*[" + (i + 1) + "]";
            }
        }
        throw new IllegalArgumentException("The element is not in the tree");
    }

    private boolean isUnique(String xpath, T element) {
        List<T> matches = evaluator.evaluate(xpath);
        // One match that is another element with the same properties does not count.
        return matches.size() == 1 && matches.get(0) == element;
    }

    private List<String> conditions(T element) {
        List<String> conditions = new ArrayList<>();
        XpathEvaluator.forEachSignificantProperty(tree, propertyProvider, element, (name, value) -> addCondition(conditions, name, value));
        return conditions;
    }

    private static void addCondition(List<String> conditions, String name, Object value) {
        // Null values and names outside ATTRIBUTE_NAME give no condition, so the list may be
        // empty.
        if (value != null && ATTRIBUTE_NAME.matcher(name).matches()) {
            conditions.add("@" + name + "=" + literal(String.valueOf(value)));
        }
    }

    /**
     * XPath 1.0 has no escapes: a value with both kinds of quote is joined with concat().
     */
    static String literal(String value) {
        if (value.indexOf('\'') == -1) {
            return "'" + value + "'";
        }
        if (value.indexOf('"') == -1) {
            return '"' + value + '"';
        }
        // Example: it's "x" becomes concat('it', "'", 's "x"').
        return "concat('" + value.replace("'", "', \"'\", '") + "')";
    }
}
