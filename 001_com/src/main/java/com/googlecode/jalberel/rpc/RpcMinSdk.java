/*
 * A type annotation that FacadeManager checks before creating a facade, comparing value with
 * Build.VERSION.SDK_INT; runtime retention makes it readable.
 */
package com.googlecode.jalberel.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The lowest SDK level on which a facade is made available.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RpcMinSdk {
    int value();
}
