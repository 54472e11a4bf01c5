package com.daldavex.mobile.runtime.data

/** Where an answer came from. */
enum class NovaSource { MACHINE, AMBIENT_NETWORK, UNAVAILABLE }
