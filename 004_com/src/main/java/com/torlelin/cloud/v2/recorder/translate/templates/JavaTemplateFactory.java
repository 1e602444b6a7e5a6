/*
 * Maps each framework to a template that is built on first request and cached in a static map, so
 * later calls return the same object. TEST_NG, JUNIT4 and JUNIT5 get a BasicJavaTemplate with that
 * framework's import wildcard and its before, test and after annotation names. Any other value
 * falls back to the shared JavaCodeTemplate.
 */
package com.torlelin.cloud.v2.recorder.translate.templates;

import com.torlelin.cloud.v2.recorder.translate.CodeContext;
import com.torlelin.cloud.v2.recorder.translate.FrameworkTemplate;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class JavaTemplateFactory {

    private static Map<CodeContext.Framework, FrameworkTemplate> templates = new HashMap<>();

    public static FrameworkTemplate get(CodeContext.Framework framework) {
        if (!templates.containsKey(framework)) {
            createTemplate(framework);
        }
        return templates.get(framework);
    }

    private static void createTemplate(CodeContext.Framework framework) {
        FrameworkTemplate template;
        // A null framework passes the containsKey check, since HashMap accepts null keys, and then
        // throws NullPointerException here, because switching on an enum dereferences it.
        switch (framework) {
            case TEST_NG:
                template = new BasicJavaTemplate(
                        Collections.singletonList("org.testng.annotations.*"),
                        Collections.singletonList("BeforeMethod"),
                        Collections.singletonList("Test(groups = {\"seetest\"})"),
                        Collections.singletonList("AfterMethod"));
                break;
            case JUNIT4:
                template = new BasicJavaTemplate(
                        Collections.singletonList("org.junit.*"),
                        Collections.singletonList("Before"),
                        Collections.singletonList("Test"),
                        Collections.singletonList("After"));
                break;
            case JUNIT5:
                template = new BasicJavaTemplate(
                        Collections.singletonList("org.junit.jupiter.api.*"),
                        Collections.singletonList("BeforeEach"),
                        Collections.singletonList("Test"),
                        Collections.singletonList("AfterEach"));
                break;
            default:
                template = JavaCodeTemplate.getInstance();
        }
        templates.put(framework, template);
    }

}
