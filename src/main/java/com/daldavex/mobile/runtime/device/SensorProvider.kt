package com.daldavex.mobile.runtime.device

import kotlinx.coroutines.flow.StateFlow

/** Orientation, proximity, and (optionally) ambient light. */
interface SensorProvider : DeviceProvider {
    /**
     * Latest sensor snapshot; lux may be null where light sensing is absent.
     */
    val sensors: StateFlow<SensorReading>
}
