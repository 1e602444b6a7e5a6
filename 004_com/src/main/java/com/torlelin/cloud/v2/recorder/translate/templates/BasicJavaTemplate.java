/*
 * Adapts a test framework's annotation names into generated Java test methods through
 * JavaFrameworksTemplateUtils, so the set-up, test and finish bodies each become one annotated
 * method. The dependency list is handed back unchanged for the caller to emit as imports.
 */
package com.torlelin.cloud.v2.recorder.translate.templates;

import com.torlelin.cloud.v2.recorder.translate.FrameworkTemplate;

import java.util.List;

public class BasicJavaTemplate implements FrameworkTemplate {

    private final List<String> beforeAnnotations;
    private final List<String> testAnnotations;
    private final List<String> afterAnnotations;
    private final List<String> dependencies;

    /**
     * The lists are stored as given, not copied; the factory passes single-element lists.
     */
    BasicJavaTemplate(List<String> dependencies, List<String> beforeAnnotations, List<String> testAnnotations, List<String> afterAnnotations) {
        this.beforeAnnotations = beforeAnnotations;
        this.testAnnotations = testAnnotations;
        this.afterAnnotations = afterAnnotations;
        this.dependencies = dependencies;
    }

    @Override
    public List<String> getDependencies() {
        return dependencies;
    }

    @Override
    public String wrapSetUp(String setUp) {
        // Passing null for exceptions makes the set-up method declare only MalformedURLException.
        return JavaFrameworksTemplateUtils.wrapSetUp(beforeAnnotations, null, setUp);
    }

    @Override
    public String wrapCode(String className, String code) {
        return JavaFrameworksTemplateUtils.wrapTest(testAnnotations, className, null, code);
    }

    @Override
    public String wrapFinish(String finish) {
        return JavaFrameworksTemplateUtils.wrapFinish(afterAnnotations, finish);
    }
}
