/*
 * Turns generated setup, body and finish code into framework-specific text and lists the
 * dependencies it needs.
 */
package com.torlelin.cloud.v2.recorder.translate;

import java.util.List;

public interface FrameworkTemplate {

    List<String> getDependencies();
    
    String wrapSetUp(String setUpString);
    
    String wrapCode(String className, String code);  

    String wrapFinish(String finishString);
}
