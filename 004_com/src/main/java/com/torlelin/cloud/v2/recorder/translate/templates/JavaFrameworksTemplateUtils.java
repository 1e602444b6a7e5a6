/*
 * Builds the text of a public no-argument void method: annotation lines, the signature with an
 * optional throws clause, then the body re-indented by two tabs per line. The wrap methods fix the
 * method names (setUp, "test" plus the class name, tearDown), and set-up always declares
 * MalformedURLException.
 */
package com.torlelin.cloud.v2.recorder.translate.templates;

import java.util.Collections;
import java.util.List;

class JavaFrameworksTemplateUtils {

    static String methodWrap(String methodName, String methodContent, List<String> methodAnnotations, List<String> exceptionsThrown) {
        StringBuilder builder = new StringBuilder();

        appendAnnotations(builder, methodAnnotations);

        builder.append("\tpublic void ")
                .append(methodName)
                .append("()");

        appendExceptions(builder, exceptionsThrown);
        appendMethodBody(builder, methodContent);
        return builder.toString();
    }

    static void appendExceptions(StringBuilder builder, List<String> exceptionsThrown) {
        if (exceptionsThrown != null && !exceptionsThrown.isEmpty()) {
            builder.append(" throws ");
            builder.append(String.join(", ", exceptionsThrown));
        }
    }

    static void appendAnnotations(StringBuilder builder, List<String> methodAnnotations) {
        if (methodAnnotations != null) {
            for (String methodAnnotation : methodAnnotations) {
                builder.append("\t@").append(methodAnnotation).append("\n");
            }
        }
    }

    /**
     * The added newline ends the last body line after indentBody strips its own final newline; the
     * closing brace sits at one tab.
     */
    static void appendMethodBody(StringBuilder builder, String methodBody) {
        builder.append(" {\n");
        indentBody(builder, methodBody);
        builder.append("\n") //to close last line if needed
                .append("\t}");
    }

    /**
     * Example: "a\nb" becomes "\t\ta\n\t\tb". Because split drops trailing empty strings, "a\n"
     * gives the same as "a". An empty or null body leaves a single two-tab line so the braces
     * still frame one interior line.
     */
    static void indentBody(StringBuilder builder, String methodBody) {
        if (methodBody != null && !methodBody.isEmpty()) {
            for (String s : methodBody.split("\n")) {
                builder.append("\t\t").append(s).append("\n");
            }
            //delete the last newline because it may lead to extra empty lines
            builder.deleteCharAt(builder.length() - 1);
        } else {
            builder.append("\t\t");
        }
    }

    static String wrapSetUp(List<String> methodAnnotationsNames, List<String> exceptionsNames, String code) {
        // With null, an immutable singleton list is used; a non-null list is appended to in place,
        // so it must support add and the caller sees the change.
        if (exceptionsNames == null) {
            exceptionsNames = Collections.singletonList("MalformedURLException");
        } else {
            exceptionsNames.add("MalformedURLException");
        }
        return methodWrap("setUp", code, methodAnnotationsNames, exceptionsNames);
    }

    static String wrapTest(List<String> methodAnnotationsNames, String className, List<String> exceptionsNames, String code) {
        return methodWrap("test" + className, code, methodAnnotationsNames, exceptionsNames);
    }

    static String wrapFinish(List<String> methodAnnotationsNames, String code) {
        return methodWrap("tearDown", code, methodAnnotationsNames, null);
    }
}
