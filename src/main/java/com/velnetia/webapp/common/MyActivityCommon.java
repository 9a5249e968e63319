/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.velnetia.webapp.common;

public class MyActivityCommon {
}
