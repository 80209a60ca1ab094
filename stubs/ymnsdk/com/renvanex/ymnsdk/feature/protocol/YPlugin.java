/*
 * Stand-in for the host app's plug-in SDK (YmnSdk), which is not served: how the host enters
 * and loads a plug-in, kept at run time so that the host can read it.
 */
package com.renvanex.ymnsdk.feature.protocol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface YPlugin {
    Entrance entrance();

    Policy strategy();

    enum Entrance {
        ACTIVITY
    }

    enum Policy {
        FORCE
    }
}
