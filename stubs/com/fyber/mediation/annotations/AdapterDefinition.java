// Stand-in for the Fyber SDK's AdapterDefinition annotation.
package com.fyber.mediation.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AdapterDefinition {
    String name();

    String version();

    String[] sdkFeatures() default {};

    int apiVersion();
}
