package com.daldavex.mobile.runtime

/**
 * Thrown when a lifecycle operation is applied in an invalid state.
 */
public class LifecycleError(message: String) : IllegalStateException(message)
