/*
 * Stand-in for the host repository's API: declares the services a module registers.
 */
package org.talvovia.repository.modules;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ProvidesService {

    Class<?>[] types();
}
