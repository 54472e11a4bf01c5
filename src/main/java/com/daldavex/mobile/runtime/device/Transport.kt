/*
 * Defines a fixed set of four transport kinds, one of them NONE.
 */
package com.daldavex.mobile.runtime.device

enum class Transport {
    NONE, WIFI, CELLULAR, ETHERNET
}
