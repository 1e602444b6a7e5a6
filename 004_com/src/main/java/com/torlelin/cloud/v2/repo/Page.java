/*
 * Groups the Obj entries that share a page name, in display order. ProjectModel keeps that order
 * in "<page>.properties" under "order" as comma-separated local names and rearranges this list to
 * match.
 */
package com.torlelin.cloud.v2.repo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Page {

    private ArrayList<Obj> objs = new ArrayList<Obj>();
    final ProjectModel<?> model;
    private final String name;

    static final String ORDER_SEPARATOR = ",";
    static final String PROP_ORDER = "order";

    Page(ProjectModel<?> model, String name) {
        this.model = model;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    void addObj(Obj obj) {
        objs.add(obj);
    }

    /**
     * Returns the live list, which ProjectModel reorders in place while loading.
     */
    public List<Obj> getObjs() {
        return objs;
    }

    @Override
    public int hashCode() {
        // Equality uses the owning model and the name, not the contained objects.
        return Objects.hash(model, name) * 31;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Page other = (Page) obj;
        return model.equals(other.model) && Objects.equals(name, other.name);
    }

    /**
     * Matches by Obj.equals, that is by backing file, and gives -1 when absent.
     */
    public int indexOf(Obj obj) {
        return objs.indexOf(obj);
    }

    public Obj findObjByName(String name) {
        for (Obj o : objs) {
            if (name.equals(o.getName())) {
                return o;
            }
        }
        return null;
    }

    /**
     * fromIndex must be valid, which is checked only when assertions are on. An out-of-range
     * target returns false with no change, e.g. with three objects, moving 2 to 3. For the
     * adjacent moves used by ProjectModel, removing and then inserting swaps the two neighbours.
     */
    boolean moveObj(int fromIndex, int toIndex) {
        assert fromIndex >= 0 && fromIndex < objs.size();
        if (toIndex < 0 || toIndex >= objs.size()) {
            return false;
        }
        Obj moved = objs.remove(fromIndex);
        objs.add(toIndex, moved);
        return true;
    }

}
