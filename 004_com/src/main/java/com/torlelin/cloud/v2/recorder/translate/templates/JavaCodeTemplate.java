/*
 * Wraps the recorded test body in a try block and puts the finish code in the matching finally
 * block, so cleanup runs even when a step throws. Set-up passes through unchanged and no imports
 * are added.
 */
package com.torlelin.cloud.v2.recorder.translate.templates;

import com.torlelin.cloud.v2.recorder.translate.FrameworkTemplate;

import java.util.Collections;
import java.util.List;

public class JavaCodeTemplate implements FrameworkTemplate {

    public static final JavaCodeTemplate instance = new JavaCodeTemplate();

    public static JavaCodeTemplate getInstance() {
        return instance;
    }

    @Override
    public List<String> getDependencies() {
        return Collections.emptyList();
    }

    @Override
    public String wrapSetUp(String setUp) {
        return setUp;
    }

    @Override
    public String wrapCode(String className, String code) {
        // The try is left open here and only wrapFinish closes it, so both must be emitted, in
        // this order.
        return "\t\ttry {\n\t\t\t" + code;
    }

    @Override
    public String wrapFinish(String finish) {
        // Cleanup gets its own try/catch, so an exception while finishing is printed instead of
        // propagating.
        StringBuilder builder = new StringBuilder();
        builder.append("\t\t} finally {\n")
                .append("\t\t\ttry {\n").append("\t\t\t\t").append(finish)
                .append("\n\t\t\t} ")
                .append("catch (Exception e) {\n")
                .append("\t\t\t\te.printStackTrace();\n").append("\t\t\t}\n").append("\t\t}");
        return builder.toString();
    }
}
