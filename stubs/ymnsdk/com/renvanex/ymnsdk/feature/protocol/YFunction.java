/*
 * Stand-in for the host app's plug-in SDK (YmnSdk), which is not served: the name under which
 * the host calls a plug-in method, kept at run time so that the host can read it.
 */
package com.renvanex.ymnsdk.feature.protocol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface YFunction {
    String name();
}
