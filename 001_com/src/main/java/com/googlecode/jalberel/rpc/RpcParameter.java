/*
 * A runtime-retained label; FacadeManager matches arguments by position and declared type and
 * never reads this name.
 */
package com.googlecode.jalberel.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a parameter of an {@link Rpc} method; the bridge passes parameters by position.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface RpcParameter {
    String name();
}
