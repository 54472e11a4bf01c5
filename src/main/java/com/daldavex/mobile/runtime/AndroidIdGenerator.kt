/*
 * Supplies random version-4 UUID strings through java.util.UUID.randomUUID.
 */
package com.daldavex.mobile.runtime

import java.util.UUID

class AndroidIdGenerator : IdGenerator {
    override fun uuid4(): String = UUID.randomUUID().toString()
}
