package com.mathworks.mwswing.desk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Desktop method that DeferredDesktopFacade declares, and so runs on the event dispatch
 * thread.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@interface DeferredFacadeMethod {
}
