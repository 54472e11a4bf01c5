package com.daldavex.mobile.runtime.device

/** Coarse device orientation. */
enum class Orientation { PORTRAIT, LANDSCAPE_LEFT, LANDSCAPE_RIGHT, PORTRAIT_UPSIDE_DOWN }
