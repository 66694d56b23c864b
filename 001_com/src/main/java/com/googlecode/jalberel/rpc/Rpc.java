/*
 * A marker that FacadeManager reads by reflection; runtime retention is what lets
 * isAnnotationPresent see it.
 */
package com.googlecode.jalberel.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a facade method that scripts may call through the RPC bridge, by its name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Rpc {
    String description();
}
