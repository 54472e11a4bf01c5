/*
 * Lists overlay kinds; ShellState shows at most one at a time.
 */
package com.daldavex.mobile.shell

enum class Overlay { LAUNCHER, RECENTS, NOTIFICATIONS, CONTROL, POWER }
