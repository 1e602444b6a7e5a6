/*
 * Chooses a code translator from a CodeContext and runs it over a recorded test's capabilities,
 * commands and device OS. A null framework gives an Appium 6 translator with the empty template;
 * otherwise the framework selects a template from the factory, and only the Appium 4 driver
 * switches to the Appium 4 translator.
 */
package com.torlelin.cloud.v2.recorder.translate;

import com.torlelin.cloud.v2.recorder.TestDevelopmentFile;
import com.torlelin.cloud.v2.recorder.translate.templates.EmptyTemplate;
import com.torlelin.cloud.v2.recorder.translate.templates.JavaTemplateFactory;
import com.torlelin.cloud.v2.recorder.translate.translators.Appium4JavaTranslator;
import com.torlelin.cloud.v2.recorder.translate.translators.Appium6JavaTranslator;

import java.io.File;

public class TranslationManager {

    public static CodeTranslator getTranslator(CodeContext ctx) {

        if (ctx.getFramework() == null) {
            return Appium6JavaTranslator.getInstance(EmptyTemplate.getInstance());
        }

        FrameworkTemplate template = JavaTemplateFactory.get(ctx.getFramework());

        if (ctx.getDriver() == CodeContext.Driver.APPIUM4) {
            return Appium4JavaTranslator.getInstance(template);
        }

        // A null driver also lands here, as does APPIUM6.
        return Appium6JavaTranslator.getInstance(template);

    }
    
    public static String translateFile(TestDevelopmentFile developmentFile, boolean isFullClass, CodeContext ctx) {
        if (developmentFile == null) {
            return null;
        }
        // Passes empty strings for the cloud URL and API key.
        return getTranslator(ctx).translateCommandList(developmentFile.getTestCapabilities(), developmentFile.getCommandsList(), developmentFile.getDeviceOs(), isFullClass, "", "");        
    }
    public static String translateFile(TestDevelopmentFile developmentFile, boolean isFullClass, CodeContext ctx, String cloudURL, String cloudAPIKey) {
        if (developmentFile == null) {
            return null;
        }
        return getTranslator(ctx).translateCommandList(developmentFile.getTestCapabilities(), developmentFile.getCommandsList(), developmentFile.getDeviceOs(), isFullClass, cloudURL, cloudAPIKey);        
    }
    
    /**
     * Reads a saved test file and prints it as a full class using the default context.
     */
    public static void main(String[] args) throws Exception {
        File f = new File("");
        TestDevelopmentFile tdf = TestDevelopmentFile.readFromFile(f);
        System.out.println(translateFile(tdf, true, CodeContext.getDefault()));
    }
 }
