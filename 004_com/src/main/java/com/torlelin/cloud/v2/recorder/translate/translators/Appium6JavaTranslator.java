/*
 * Appium translator that renders commands with the Appium 6 form of SupportedCommands and adds the
 * touch-offset, wait-option and Duration imports that form relies on. Like the Appium 4 variant,
 * it keeps one cached instance per template.
 */
package com.torlelin.cloud.v2.recorder.translate.translators;

import com.torlelin.cloud.v2.recorder.SupportedCommands;
import com.torlelin.cloud.v2.recorder.translate.FrameworkTemplate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Appium6JavaTranslator extends AppiumJavaTranslator {

    private static final Map<FrameworkTemplate, Appium6JavaTranslator> instances =  new HashMap<>();

    public static Appium6JavaTranslator getInstance(FrameworkTemplate framework) {
        Appium6JavaTranslator instance = instances.get(framework);
        if (instance == null) {
            instance = new Appium6JavaTranslator(framework);
            instances.put(framework, instance);
        }
        return instance;
    }

    private Appium6JavaTranslator(FrameworkTemplate framework) {
        super(framework);
    }

    @Override
    public List<String> getDependencies(String os) {
        // The base class builds a new LinkedList on each call, so adding to it changes no shared
        // list. The resulting order is the generic imports, the platform imports, then these four.
        List<String> ls = super.getDependencies(os);
        ls.addAll(Arrays.asList("io.appium.java_client.touch.offset.ElementOption",
                "io.appium.java_client.touch.offset.PointOption",
                "io.appium.java_client.touch.WaitOptions",
                "java.time.Duration"
        ));

        return ls;
    }

    @Override
    String getCommandString(SupportedCommands command, List<Object> args, List<Object> element) {
        return command.getAppium6Command(args, element);
    }
}
