/*
 * Answers whether a debug option is on. The class first tries to load a named implementation class
 * reflectively, and otherwise falls back to a single system property. The delegate is chosen once,
 * when the class is initialized.
 */
package com.torlelin.cloud.v2;

public class CloudClientDebug {
    private static final String DELEGATE_CLASS_NAME = "com.torlelin.cloud.v2.CloudClientDebugImpl";
    private static final Delegate delegate = findDelegate();

    private static Delegate findDelegate() {
        ClassLoader cl = CloudClientDebug.class.getClassLoader();
        try {
            Class<?> delegateClass = cl.loadClass(DELEGATE_CLASS_NAME);
            // A loaded class that does not implement Delegate is ignored, and the code falls
            // through to the simple fallback.
            if (Delegate.class.isAssignableFrom(delegateClass))
                return (Delegate) delegateClass.newInstance();
        } catch (Exception | LinkageError ignored) {
        }

        return new SimpleDelegate();
    }

    private static class SimpleDelegate implements Delegate {
        /**
         * Read once when the delegate is constructed, and true only for the value "true" in any
         * letter case. Every debug option then gets this same answer.
         */
        private final boolean debugEnabled = Boolean.parseBoolean(System.getProperty("cloud.client.debug"));

        @Override
        public boolean isDebugEnabled(String debugOption) {
            return debugEnabled;
        }
    }

    public interface Delegate {
        boolean isDebugEnabled(String debugOption);
    }

    public static boolean isDebugEnabled(String debugOption) {
        return delegate != null && delegate.isDebugEnabled(debugOption);
    }
}
