package com.daldavex.mobile.runtime.device

/** A known haptic identifier. */
enum class Haptic { TICK, CLICK, THUD, ERROR }
