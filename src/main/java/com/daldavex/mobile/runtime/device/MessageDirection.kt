/*
 * Whether a message was received from the peer or sent to it.
 */
package com.daldavex.mobile.runtime.device

enum class MessageDirection { INBOUND, OUTBOUND }
