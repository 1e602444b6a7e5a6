/*
 * Turns a list of recorded commands into Java Appium test source for Android or iOS.
 * translateCommandList joins four pieces in order: an optional class header with imports and
 * fields, a set-up that fills capabilities and creates the driver, one line per command, and a
 * teardown that quits the driver. The set-up, command and teardown pieces pass through the
 * FrameworkTemplate held by the instance. Subclasses only decide how a single command becomes
 * code. Without fullClass the output has no imports and no class braces.
 */
package com.torlelin.cloud.v2.recorder.translate.translators;

import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.cloud.v2.recorder.RecordedCommand;
import com.torlelin.cloud.v2.recorder.SupportedCommands;
import com.torlelin.cloud.v2.recorder.TestDevelopmentFile;
import com.torlelin.cloud.v2.recorder.translate.CodeTranslator;
import com.torlelin.cloud.v2.recorder.translate.FrameworkTemplate;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class AppiumJavaTranslator implements CodeTranslator {

    private final FrameworkTemplate framework;

    AppiumJavaTranslator(FrameworkTemplate framework) {
        this.framework = framework;
    }

    /**
     * Arrays.asList gives fixed-size lists, so getDependencies copies these before adding to them.
     */
    final static List<String> genericImports = Arrays.asList("java.net.URL",
            "org.openqa.selenium.remote.DesiredCapabilities",
            "io.appium.java_client.remote.MobileCapabilityType",
            "org.openqa.selenium.By",
            "io.appium.java_client.TouchAction",
            "java.net.MalformedURLException"
    );

    final static List<String> androidImports = Arrays.asList(
            "io.appium.java_client.android.AndroidDriver",
            "io.appium.java_client.android.AndroidElement"
    );

    final static List<String> iosImports = Arrays.asList(
            "io.appium.java_client.ios.IOSDriver",
            "io.appium.java_client.ios.IOSElement"
    );

    @Override
    public List<String> getDependencies(String os) {
        List<String> imports = new LinkedList<>(genericImports);
        // Any os other than "android", ignoring case, gets the iOS imports. Device.OS names such
        // as ANDROID match because the comparison ignores case.
        if (os.equalsIgnoreCase("android")) {
            imports.addAll(androidImports);
        } else {
            imports.addAll(iosImports);
        }
        return imports;
    }

    @Override
    public List<String[]> getGlobalVariables(String os) {
        List<String[]> vars = new LinkedList<>();
        String driverType;
        if (os.equalsIgnoreCase("android")) {
            driverType = "io.appium.java_client.android.AndroidDriver";
        } else {
            driverType = "io.appium.java_client.ios.IOSDriver";
        }
        // Each entry is a type, a name and an initial value.
        vars.add(new String[]{driverType, "driver", "null"});
        return vars;
    }

    abstract String getCommandString(SupportedCommands command, List<Object> args, List<Object> element);

    @Override
    public String translateCommandList(Map<String, String> testCapabilities, List<RecordedCommand> commandsList, Device.OS os) {
        // This short form has no class wrapper; the url and access key are empty because only the
        // class header uses them.
        return translateCommandList(testCapabilities, commandsList, os, false, "", "");
    }

    @Override
    public String translateCommandList(Map<String, String> testCapabilities, List<RecordedCommand> commandsList, Device.OS os, boolean fullClass, String url, String accessKey) {
        StringBuilder builder = new StringBuilder();
        // The class name also names the test method in BasicJavaTemplate, as "test" followed by
        // this name.
        String className = TestDevelopmentFile.createClassName(testCapabilities.get("testName"));
        builder.append(buildStart(fullClass, className, os, framework, url, accessKey))
                .append(fullClass ? "\n" : "")
                .append(buildSetUp(testCapabilities, os, framework))
                .append("\n\n")
                .append(buildCode(className, commandsList, fullClass, framework))
                .append("\n\n")
                .append(buildEnd(fullClass, framework))
                .append(fullClass ? "\n" : "");
        return builder.toString();
    }

    private String buildStart(boolean isFullClass, String className, Device.OS os, FrameworkTemplate framework, String url, String accessKey) {

        if (!isFullClass) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        List<String> dependencies = getDependencies(os.name());
        // Framework imports follow the Appium ones and are added to the fresh list that
        // getDependencies just built.
        dependencies.addAll(framework.getDependencies());
        for (String dep: dependencies) {
            builder.append("import ");
            builder.append(dep);
            builder.append(";\n");
        }

        builder.append("\npublic class " + className + " {\n");

        // These become string field initialisers; the generated set-up reads accessKey as a
        // capability and url to build the driver address.
        builder.append("\tprivate String accessKey = \""+accessKey+"\";\n");
        builder.append("\tprivate String url = \""+url+"\";\n\n");

        if (os == Device.OS.ANDROID) {
            builder.append("\tprotected AndroidDriver<AndroidElement> driver = null;\n\n");
        } else {
            builder.append("\tprotected IOSDriver<IOSElement> driver = null;\n\n");
        }

        return builder.toString();
    }

    private String buildSetUp(Map<String, String> capabilities, Device.OS os, FrameworkTemplate framework) {
        StringBuilder builder = new StringBuilder();
        String capFormat = "dc.setCapability(\"%s\", %s);\n";
        builder.append("final DesiredCapabilities dc = new org.openqa.selenium.remote.DesiredCapabilities();\n");
        builder.append(String.format(capFormat, "accessKey", "accessKey"));
        // When no deviceQuery capability is supplied, one is built from a deviceSerialNumber
        // variable that must be in scope in the generated code.
        if (!capabilities.containsKey("deviceQuery")) {
            builder.append(String.format(capFormat, "deviceQuery", "\"@serialnumber='\" + deviceSerialNumber + \"'\""));
        }
        // Every value is emitted as a string literal. For example, testName=login gives
        // dc.setCapability("testName", "login");, so testName itself is also sent as a capability.
        for (String cap: capabilities.keySet()) {
            builder.append(String.format(capFormat, cap, "\"" + capabilities.get(cap) + "\""));
        }

        if (os == Device.OS.ANDROID) {
            builder.append("driver = new AndroidDriver<>(new java.net.URL(url + \"/wd/hub\"), dc);\n");
        } else {
            builder.append("driver = new IOSDriver<>(new java.net.URL(url + \"/wd/hub\"), dc);\n");
        }

        return framework.wrapSetUp(builder.toString());
    }

    /**
     * Command names absent from SupportedCommands are printed and skipped rather than failing the
     * translation. element is either empty or exactly [identification key, element handle], and
     * args holds only the argument values in recorded order.
     */
    String buildCode(String className, List<RecordedCommand> commandsList, boolean fullClass, FrameworkTemplate framework) {
        StringBuilder builder = new StringBuilder();
        SupportedCommands c;
        for (RecordedCommand command: commandsList) {
            try {
                c = SupportedCommands.valueOf(command.getCommandName());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                continue;
            }

            List<Object> element = new LinkedList<>();
            if (command.getRecordedElement() != null) {
                element.add(command.getRecordedElement().getPreferredIdentificationKey());
                element.add(command.getRecordedElement().getElementHandle());
            }

            List<Object> args = new LinkedList<>();
            if (command.getArguments() != null && !command.getArguments().isEmpty()) {
                args = new LinkedList<>(command.getArguments().stream().map(RecordedCommand.RecordedCommandArgument::getValue).collect(Collectors.toList()));
            }

            builder.append(getCommandString(c, args, element));
            builder.append("\n");
        }

        String code = builder.toString();

        return framework.wrapCode(className, code);

    }

    private String buildEnd(boolean isFullClass, FrameworkTemplate framework) {
        // With fullClass true, "\n}" follows the wrapped driver.quit() and closes the class opened
        // in buildStart.
        return framework.wrapFinish("driver.quit();\n") + (isFullClass ? "\n}" : "");
    }

}
