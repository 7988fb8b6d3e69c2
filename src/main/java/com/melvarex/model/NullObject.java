/*
 * Implementers report through isNil whether their key field is empty or unset.
 */
package com.melvarex.model;

public interface NullObject {
    boolean isNil();
}
