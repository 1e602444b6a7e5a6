/*
 * Pass-through template that adds no imports and returns set-up, test and finish code unchanged,
 * so commands translate to bare statements. One shared instance is exposed both as a public field
 * and through getInstance.
 */
package com.torlelin.cloud.v2.recorder.translate.templates;

import com.torlelin.cloud.v2.recorder.translate.FrameworkTemplate;

import java.util.Collections;
import java.util.List;

public class EmptyTemplate implements FrameworkTemplate {

    public static final EmptyTemplate instance = new EmptyTemplate();

    public static EmptyTemplate getInstance() {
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
        return code;
    }

    @Override
    public String wrapFinish(String finish) {
        return finish;
    }
}
