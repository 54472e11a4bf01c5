package com.daldavex.mobile.runtime

/**
 * Source of fresh ids: each call returns a new UUID4 string.
 */
public interface IdGenerator {
    /**
     * Callers rely on each call returning a new value; the interface lets tests inject fixed ids.
     */
    public fun uuid4(): String
}
