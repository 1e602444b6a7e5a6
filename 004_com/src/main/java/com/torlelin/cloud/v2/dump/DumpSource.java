package com.torlelin.cloud.v2.dump;

import com.torlelin.cloud.v2.pojo.Device;

import java.beans.PropertyChangeSupport;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Allows to use the instrumented dump or the non-instrumented dump depending on the source selection.
 */
public class DumpSource<E> extends PropertyChangeSupport implements Supplier<DumpNode> {
    public static final String PROP_SOURCE = "source";
    private final DumpFile<?> dumpFile;
    private final E owner;

    public enum Source {
        INSTRUMENTED,
        NON_INSTRUMENTED,
    }

    private Source source;

    public DumpSource(DumpFile<?> dumpFile, E owner) {
        super(owner);
        this.dumpFile = Objects.requireNonNull(dumpFile, "dumpFile is null");
        this.owner = owner;
    }

    /**
     * Get the selected dump.
     * <p>
     * The non-instrumented dump is returned only when it is selected and really is of the non-instrumented type;
     * otherwise the main dump is returned.
     */
    public DumpNode get() {
        // Switching needs an available non-instrumented dump, an explicit NON_INSTRUMENTED choice
        // and that dump really typed NONINSTRUMENTED; in every other case the main dump is
        // returned.
        if (canSwitch() && source != null
                && typeOf(dumpFile.getNonInstrumentedDump()) == DumpNode.Type.NONINSTRUMENTED
                && source == Source.NON_INSTRUMENTED) {
            return dumpFile.getNonInstrumentedDump();
        } else {
            return dumpFile.getDump();
        }
    }

    /**
     * Takes the node's own type, else the first direct child with one; deeper levels are not
     * checked, and null means undetermined.
     */
    public static DumpNode.Type typeOf(DumpNode dn) {
        DumpNode.Type t = dn.getDumpElementType();
        if (t != null) return t;
        for (DumpNode dumpElement : dn.getChildren()) {
            t = dumpElement.getDumpElementType();
            if (t != null) return t;
        }
        return null;
    }

    /**
     * Returns the instance specified in the constructor.
     */
    public E getOwner() {
        return owner;
    }

    /**
     * Get the source of the selected dump.
     * <p>
     * May return `NON_INSTRUMENTED` even though {@link #get()} returns the main dump.
     */
    public Source getSource() {
        // Without an explicit choice the source is inferred, and only an INSTRUMENTED main dump
        // yields INSTRUMENTED.
        if (source != null) return source;
        return typeOf(dumpFile.getDump()) == DumpNode.Type.INSTRUMENTED
                ? Source.INSTRUMENTED
                : Source.NON_INSTRUMENTED;
    }

    public void setSource(Source source) {
        // Ignored silently when no non-instrumented dump exists, so listeners get no event.
        if (!canSwitch()) return; // ignore
        Source oldValue = getSource();
        // Compared with the inferred value, so selecting the already inferred source stores
        // nothing and fires no event.
        if (source != oldValue) {
            this.source = source;
            firePropertyChange(PROP_SOURCE, oldValue, source);
        }
    }

    /**
     * Checks if the non-instrumented dump is available.
     */
    public boolean canSwitch() {
        return dumpFile.getNonInstrumentedDump() != null;
    }

    public boolean isAndroidDump() {
        return Device.OS.ANDROID.equals(dumpFile.getMetadata().getOsType());
    }
}
