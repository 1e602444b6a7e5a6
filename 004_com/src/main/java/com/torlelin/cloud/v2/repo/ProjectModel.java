/*
 * Loads and edits a repository of named locator entries grouped into pages, with storage left to
 * subclasses through the F file type and abstract hooks. getPages scans every obj file once and
 * caches the resulting pages. reset drops that cache, and addObjFile, refresh and updateObj always
 * call it, while delete calls it only when the deleted entry is among the cached pages, so the
 * next getPages rescans storage. Each page's object order lives in its own properties file, which
 * is reconciled on load and updated on add, move and rename. Only getPages and reset synchronize,
 * and the other methods read the cache without the lock.
 */
package com.torlelin.cloud.v2.repo;

import com.torlelin.cloud.v2.dump.DumpNode;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class ProjectModel<F> {

    private static final String PAGE_SUFFIX = ".properties";
    public static final String OBJ_SUFFIX = ".obj";
    public static final String REPO_FOLDER = "repo";
    public static final String PAGES_FOLDER = "pages";
    public static final String DUMP_SUFFIX = ".dump";
    public static final String TESTS_FOLDER = "tests";
    public static final String TEST_SUFFIX = ".test";

    /**
     * Null means not loaded yet or invalidated by reset.
     */
    private Page[] pages = null;

    /**
     * Returns null for a name without a dot, an unknown page or an unknown object, and searches
     * only the first page with a matching name.
     */
    public Obj getObjByName(String objectName) throws IOException {
        ObjName objName;
        try {
            objName = ObjName.parse(objectName);
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (Page page : getPages()) {
            if (objName.pageName.equals(page.getName())) {
                return page.findObjByName(objName.localName);
            }
        }
        return null;
    }

    protected abstract void createRepoFolder() throws IOException;

    protected abstract void forEachRepoFile(BiConsumer<F, String> consumer) throws IOException;

    public synchronized Page[] getPages() throws IOException {
        if (pages != null) {
            return pages;
        }
        LinkedHashMap<String, Page> pageMap = new LinkedHashMap<String, Page>();
        forEachRepoFile((file, name) -> {
            assert name.endsWith(OBJ_SUFFIX);

            // Strips the suffix, e.g. "Home.login.obj" gives "Home.login".
            String qName = name.substring(0, name.length() - OBJ_SUFFIX.length());
            ObjName objName;
            try {
                objName = ObjName.parse(qName);
            } catch (IllegalArgumentException e) {
                // A file name without a dot is skipped silently.
                return;
            }

            Properties prop = new Properties();
            try {
                loadFile(file, prop);
            } catch (IOException e) {
                // A read failure is logged and skips only that file, so one bad file does not
                // abort the load.
                logError("Error reading " + file, e);
                return;
            }

            // Entries lacking by or expression are left out of the pages.
            if (!prop.containsKey(Obj.PROP_BY) || !prop.containsKey(Obj.PROP_EXPRESSION)) {
                logError("Problem in obj file " + name, null);
                return;
            }

            // LinkedHashMap keeps pages in the order their first file was listed, and objects stay
            // in listing order until reordering.
            Page page = pageMap.computeIfAbsent(objName.pageName, k -> new Page(this, k));
            Obj obj = new Obj(file, page);
            initObj(obj, objName, prop);
            page.addObj(obj);

        });

        // The field is set before reordering because initObjectOrderInPages iterates it.
        pages = pageMap.values().toArray(new Page[pageMap.size()]);
        initObjectOrderInPages();
        return pages;
    }

    /**
     * The name comes from the file name and not from any property. context is optional and may be
     * null.
     */
    private static void initObj(Obj obj, ObjName objName, Properties prop) {
        obj.setBy(prop.getProperty(Obj.PROP_BY));
        obj.setName(objName.localName);
        obj.setExpression(prop.getProperty(Obj.PROP_EXPRESSION));
        obj.setContext(prop.getProperty(Obj.PROP_CONTEXT));
    }

    /**
     * index counts the objects already placed at the front. Each name in the stored order is
     * searched from index onward and moved to index, and names that match nothing are ignored.
     * Example: objects [a,b,c] with order "c,a": c moves from 2 to 0, giving [c,a,b] and index 1.
     * a is found at 1, giving index 2. b is unlisted, so index 2 differs from size 3 and "c,a,b"
     * is written back.
     */
    private void initObjectOrderInPages() throws IOException {
        Properties properties = new Properties();
        for (Page p : pages) {
            // Reused across pages, so it must be cleared to keep one page's keys out of the next
            // file.
            properties.clear();
            int index = 0;
            List<Obj> objs = p.getObjs();
            F file = getFile(p.getName() + PAGE_SUFFIX);
            if (exists(file)) {
                try {
                    loadFile(file, properties);
                } catch (IOException ex) {
                    // The page keeps its listing order and its file is left as it is.
                    logError("Error reading " + file, ex);
                    // The page keeps its listing order and its file is left as it is.
                    continue;
                }
                String orderValue = properties.getProperty(Page.PROP_ORDER);
                if (orderValue != null) {
                    for (String ovalue : splitPageOrder(orderValue)) {
                        int i = index;
                        while (i < objs.size()) {
                            if (ovalue.equals(objs.get(i).getName())) {
                                if (i != index) {
                                    Obj obj = objs.remove(i);
                                    objs.add(index, obj);
                                }
                                index++;
                                break;
                            }
                            ++i;
                        }
                    }
                }
            }
            // A rewrite happens when some object is unlisted, including when the page file does
            // not exist yet. Extra stored names that match no object do not trigger one on their
            // own. Other keys loaded from the file are written back unchanged.
            if (index != objs.size()) {
                properties.put(Page.PROP_ORDER,
                        objs.stream().map(Obj::getName).collect(Collectors.joining(Page.ORDER_SEPARATOR)));
                updateFile(file, properties);
            }
        }
    }

    /**
     * A hook that discards messages unless a subclass overrides it. The throwable may be null.
     */
    protected void logError(String message, Throwable throwable) {
        // do nothing
    }

    /**
     * parse only requires a dot and does no further name validation. The obj file is written,
     * overwriting any existing one, and the local name is appended to the page order even if it is
     * already listed.
     */
    public Obj addObjFile(String name, Properties props) throws IOException {
        ObjName objName = ObjName.parse(name);

        createRepoFolder();

        F file = getFile(name + OBJ_SUFFIX);
        updateFile(file, props);

        F pageFile = getFile(objName.pageName + PAGE_SUFFIX);
        Properties pageProperties = new Properties();
        if (exists(pageFile)) {
            loadFile(pageFile, pageProperties);
        }

        String currentOrder = pageProperties.getProperty(Page.PROP_ORDER);
        pageProperties.setProperty(Page.PROP_ORDER,
                currentOrder == null || currentOrder.isEmpty() ? objName.localName
                        : currentOrder + Page.ORDER_SEPARATOR + objName.localName);

        updateFile(pageFile, pageProperties);

        // Invalidates the cache so the next getPages sees the new file.
        reset();

        // The returned Obj gets a fresh Page holding no objects, not one from the cache, so moveUp
        // and moveDown on it find index -1 and do nothing.
        Obj obj = new Obj(file, new Page(this, objName.pageName));
        initObj(obj, objName, props);

        return obj;
    }

    public void refresh() {
        reset();
    }

    private synchronized void reset() {
        pages = null;
    }

    /**
     * The page order file is not touched. A stale name there is ignored by the next load. The
     * cache is cleared only if the entry is among the loaded pages.
     */
    void delete(Obj o) throws IOException {
        F file = getFile(o);
        if (exists(file)) {
            deleteFile(file);
        }
        if (pages == null) {
            return;
        }
        for (Page p : pages) {
            for (Obj obj : p.getObjs()) {
                if (obj.equals(o)) {
                    reset();
                    break;
                }
            }
        }
    }

    /**
     * The first object (index 0) and objects not in the page are left alone, and the order is
     * saved only when a move happened.
     */
    public static void moveUp(Obj o) throws IOException {
        Page p = o.getPage();
        int objIndex = p.indexOf(o);
        if (objIndex > 0 && p.moveObj(objIndex, objIndex - 1)) {
            p.model.savePageOrder(p);
        }
    }

    public static void moveDown(Obj o) throws IOException {
        Page p = o.getPage();
        int objIndex = p.indexOf(o);
        // For the last object moveObj returns false, so nothing is saved.
        if (objIndex >= 0 && p.moveObj(objIndex, objIndex + 1)) {
            p.model.savePageOrder(p);
        }
    }

    /**
     * Rewrites "order" from the in-memory list and keeps the file's other keys.
     */
    private void savePageOrder(Page p) throws IOException {
        F file = getFile(p.getName() + PAGE_SUFFIX);
        Properties properties = new Properties();
        if (exists(file)) {
            loadFile(file, properties);
        }
        properties.setProperty(Page.PROP_ORDER,
                p.getObjs().stream().map(Obj::getName).collect(Collectors.joining(Page.ORDER_SEPARATOR)));
        updateFile(file, properties);
    }

    protected abstract F getFile(String name);

    /**
     * The Obj's file was created by this model as an F, which is why the unchecked cast holds.
     */
    protected F getFile(Obj obj) {
        return (F) obj.getFile();
    }

    protected abstract boolean exists(F file);

    protected abstract void loadFile(F file, Properties properties) throws IOException;

    protected abstract void updateFile(F file, Properties properties) throws IOException;

    protected abstract void deleteFile(F file) throws IOException;

    protected abstract void moveFile(F file, String newName) throws IOException;

    /**
     * A rename is validated first. Only statuses reporting isError abort it, so a warning such as
     * an existing name lets it proceed. The file is rewritten only when by or expression actually
     * differ, and the page property is set only inside that branch.
     */
    Obj updateObj(Obj obj, ObjChange change) throws IOException {
        boolean isRename = change.isRename(obj);
        if (isRename) {
            ObjStatus status = validateQualifiedObjName(change.qName);
            if (status.isError()) {
                throw new ObjModelException(status);
            }
        }

        F file = getFile(obj);
        Properties properties = new Properties();
        loadFile(file, properties);
        boolean isChange = change.isChange(properties);
        if (isChange) {
            if (change.by != null) {
                properties.put(Obj.PROP_BY, change.by);
            }
            if (change.expression != null) {
                properties.put(Obj.PROP_EXPRESSION, change.expression);
            }
            if (isRename) {
                properties.put(Obj.PROP_PAGE, ObjName.parse(change.qName).pageName);
            }
            updateFile(file, properties);

            // Keeps the in-memory Obj in step with what was stored.
            obj.setBy(properties.getProperty(Obj.PROP_BY));
            obj.setExpression(properties.getProperty(Obj.PROP_EXPRESSION));
        }

        // The file is renamed within its folder. ObjName.of still sees the old name because the
        // Obj's name is not changed. On the same page the name is replaced in place, e.g. "a,b,c"
        // renaming b to x gives "a,x,c". Otherwise it is removed from the old page and appended to
        // the new one.
        if (isRename) {
            moveFile(file, change.qName + OBJ_SUFFIX);

            ObjName oldName = ObjName.of(obj);
            ObjName newName = ObjName.parse(change.qName);
            if (oldName.pageName.equals(newName.pageName)) {
                updatePageOrder(oldName.pageName,
                        order -> Stream.of(order)
                                .map(s -> oldName.localName.equals(s) ? newName.localName : s)
                                .collect(Collectors.toList()));
            } else {
                updatePageOrder(oldName.pageName,
                        order -> Stream.of(order).filter(s -> !oldName.localName.equals(s)).collect(Collectors.toList()));
                updatePageOrder(newName.pageName,
                        order -> Stream.concat(Stream.of(order), Stream.of(newName.localName)).collect(Collectors.toList()));
            }

            // The cache is dropped and the entry reloaded, so the returned Obj is a new instance
            // and may be null if the lookup fails.
            reset();

            return getObjByName(change.qName);
        } else {
            return obj;
        }
    }

    /**
     * Reads the "json" property from storage on each call. When it is absent, the status carries
     * code 2001 and the "missingProperty" message with the property name and this model as
     * arguments.
     */
    DumpNode getJson(Obj obj) throws IOException {
        Properties prop = new Properties();
        loadFile(getFile(obj), prop);
        String json = prop.getProperty(Obj.PROP_JSON);
        if (json == null) {
            throw new ObjModelException(
                    ObjStatus.error(2001, Messages.getMessage("missingProperty", Obj.PROP_JSON, this)));
        }
        return DumpNode.parse(json);
    }

    /**
     * Does nothing when the page file or its order is missing, and writes only when the updater
     * returns a different list. An empty result deletes the whole page file, other keys included.
     */
    private void updatePageOrder(String pageName, Function<String[], List<String>> updater) throws IOException {
        F pageFile = getFile(pageName + PAGE_SUFFIX);
        if (exists(pageFile)) {
            Properties properties = new Properties();
            loadFile(pageFile, properties);
            String orderValue = properties.getProperty(Page.PROP_ORDER);
            if (orderValue != null) {
                String[] order = splitPageOrder(orderValue);
                List<String> newOrder = updater.apply(order);
                if (newOrder != null && !newOrder.equals(Arrays.asList(order))) {
                    if (newOrder.isEmpty()) {
                        deleteFile(pageFile);
                    } else {
                        properties.put(Page.PROP_ORDER, newOrder.stream().collect(Collectors.joining(Page.ORDER_SEPARATOR)));
                        updateFile(pageFile, properties);
                    }
                }
            }
        }
    }

    /**
     * Null or empty gives no names. String.split drops trailing empty strings, so "a,b," gives
     * [a,b] while "a,,b" keeps an empty name.
     */
    private String[] splitPageOrder(String value) {
        return value == null || value.isEmpty() ? new String[0] : value.split(Page.ORDER_SEPARATOR);
    }

    /**
     * Checks storage directly rather than the cache, using the name exactly as given plus ".obj".
     */
    public boolean containsObj(String objName) {
        return exists(getFile(objName + OBJ_SUFFIX));
    }

    /**
     * Checks run in order: a blank name, a missing dot and non-word parts are errors, and an
     * existing file only gives a warning. For example "Home.login btn" fails the character check.
     */
    public ObjStatus validateQualifiedObjName(String qName) {
        if (qName == null || qName.trim().isEmpty()) {
            return ObjStatus.error("Please set element name");
        }
        try {
            ObjName objName = ObjName.parse(qName);
            if (!objName.isValid()) {
                return ObjStatus.error("Only alphanumeric and underscore characters are allowed");
            }
        } catch (IllegalArgumentException e) {
            return ObjStatus.error("The expected syntax is <Page name>.<Element name>");
        }
        if (containsObj(qName)) {
            return ObjStatus.warning("Element with the same name exist");
        }
        return ObjStatus.OK;
    }

}
