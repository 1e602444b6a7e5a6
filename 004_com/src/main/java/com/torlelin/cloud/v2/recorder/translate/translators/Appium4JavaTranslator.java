/*
 * Appium translator that renders each command through the Appium 4 form of SupportedCommands. It
 * reuses all class, set-up and teardown generation from AppiumJavaTranslator. Instances are cached
 * one per template, so repeated lookups with an equal template key return the same translator.
 */
package com.torlelin.cloud.v2.recorder.translate.translators;

import com.torlelin.cloud.v2.recorder.SupportedCommands;
import com.torlelin.cloud.v2.recorder.translate.FrameworkTemplate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Appium4JavaTranslator extends AppiumJavaTranslator {

    private static final Map<FrameworkTemplate, Appium4JavaTranslator> instances =  new HashMap<>();

    public static Appium4JavaTranslator getInstance(FrameworkTemplate framework) {
        Appium4JavaTranslator instance = instances.get(framework);
        if (instance == null) {
            instance = new Appium4JavaTranslator(framework);
            instances.put(framework, instance);
        }
        return instance;
    }

    private Appium4JavaTranslator(FrameworkTemplate framework) {
        super(framework);
    }

    @Override
    String getCommandString(SupportedCommands command, List<Object> args, List<Object> element) {
        return command.getAppium4Command(args, element);
    }
}
