/*
 * Holds one repository entry: its page, a locator strategy ("by") with its expression, an optional
 * context, and the backing file it was read from. The setters are package-private, so only
 * ProjectModel fills them, and updates and deletes are handed to the model reached through the
 * page. Identity rests on the backing file alone.
 */
package com.torlelin.cloud.v2.repo;

import com.torlelin.cloud.v2.dump.DumpNode;

import java.io.IOException;
import java.util.Objects;

public class Obj {

    public static final String BY_ID = "id";
    public static final String BY_NAME = "name";
    public static final String BY_XPATH = "xpath";

    public static final String PROP_JSON = "json";
    public static final String PROP_BY = "by";
    public static final String PROP_EXPRESSION = "expression";
    public static final String PROP_PAGE = "page";
    public static final String PROP_CONTEXT = "context";

    /**
     * Typed Object because it holds the model's own file type F, which ProjectModel.getFile(Obj)
     * casts back.
     */
    private final Object file;
    private final Page page;
    private String name;
    private String by;
    private String expression;
    private String context;

    Obj(Object file, Page page) {
        this.file = Objects.requireNonNull(file, "file is null");
        this.page = Objects.requireNonNull(page, "page is null");
    }

    Object getFile() {
        return file;
    }

    public Page getPage() {
        return page;
    }

    public ProjectModel<?> getModel() {
        return page.model;
    }

    public DumpNode getJson() throws IOException {
        return getModel().getJson(this);
    }

    public String getExpression() {
        return expression;
    }

    void setExpression(String expression) {
        this.expression = expression;
    }

    public String getBy() {
        return by;
    }

    void setBy(String by) {
        this.by = by;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public String getContext() {
        return context;
    }

    void setContext(String context) {
        this.context = context;
    }

    public Obj updateObj(ObjChange change) throws IOException {
        return getModel().updateObj(this, change);
    }

    public void delete() throws IOException {
        getModel().delete(this);
    }

    /**
     * Gives e.g. "Home.login" for page "Home" and name "login", the same form that ObjName.parse
     * splits and that obj file names carry.
     */
    public String getQualifiedName() {
        return page.getName() + '.' + name;
    }

    @Override
    public String toString() {
        return getQualifiedName();
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof Obj) {
            Obj other = (Obj) obj;
            return file.equals(other.file);
        }
        return false;
    }

    public String toXpath() {
        if (by != null && expression != null) {
            switch (by) {
            case BY_XPATH:
                return expression;
            default:
                return "//*[@" + by + "='" + expression + "']";
            }
        }
        return null;
    }

}
