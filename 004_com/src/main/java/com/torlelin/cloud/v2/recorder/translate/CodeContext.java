/*
 * Holds the language, framework and driver that choose how recorded commands are turned into code.
 * Two shared instances are built once: the default (Java, JUnit4, Appium 6) and a test-run context
 * (Java, plain Java code, Appium 6). The setters change an instance in place, so calling them on a
 * shared instance changes it for every caller.
 */
package com.torlelin.cloud.v2.recorder.translate;

import java.util.Arrays;
import java.util.List;

public class CodeContext {
    private static final CodeContext defaultContext = new CodeContext();
    private static final CodeContext testRunContext = new CodeContext(Language.JAVA, Framework.JAVACODE, Driver.APPIUM6);
    private Language language;
    private Framework framework;
    private Driver driver;
    
    public CodeContext() {
        this(Language.JAVA, Framework.JUNIT4, Driver.APPIUM6);
    }
    
    public CodeContext(Language language, Framework framework, Driver driver) {
        this.language = language;
        this.framework = framework;
        this.driver = driver;
    }

    public static CodeContext getDefault() {
        return defaultContext;
    }
    
    public static CodeContext getTestRun() {
        return testRunContext;
    }
    
    public Language getLanguage() {
        return language;
    }

    public Framework getFramework() {
        return framework;
    }

    public Driver getDriver() {
        return driver;
    }
    
    public void setLanguage(Language language) {
        this.language = language;
    }

    public void setFramework(Framework framework) {
        this.framework = framework;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }
    
    @Override
    public String toString() {
        // Gives e.g. "Language: Java (JUnit4), Driver: Appium 6", or "Language: Java, Driver:
        // Appium 6" when the framework is NONE.
        return "Language: " + language
                + (framework != Framework.NONE ? " (" + framework + "), " : ", ") + "Driver: " + driver;
    }

    public enum Language {
        /**
         * Lists the frameworks offered for Java; JAVACODE and NONE are not among them.
         */
        JAVA("Java", Arrays.asList(Framework.TEST_NG, Framework.JUNIT5, Framework.JUNIT4));

        String prettyName;
        List<Framework> frameworks;

        Language(String prettyName, List<Framework> frameworks) {
            this.prettyName = prettyName;
            this.frameworks = frameworks;
        }

        public List<Framework> getFrameworks() {
            return frameworks;
        }
        
        @Override
        public String toString() {
            return prettyName;
        }
    }

    public enum Framework {
        /**
         * Each constant carries the display name its toString returns.
         */
        JUNIT4("JUnit4"), JUNIT5("JUnit5"), JAVACODE("Java Code"), TEST_NG("TestNG"), NONE ("none");

        String prettyName;

        Framework(String prettyName) {
            this.prettyName = prettyName;
        }

        @Override
        public String toString() {
            return prettyName;
        }

    }

    public enum Driver {
        APPIUM6("Appium 6"), APPIUM4("Appium 4");

        String prettyName;

        Driver(String prettyName) {
            this.prettyName = prettyName;
        }

        @Override
        public String toString() {
            return prettyName;
        }
    }
}
