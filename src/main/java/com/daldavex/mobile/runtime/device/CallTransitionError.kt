package com.daldavex.mobile.runtime.device

/** The call state machine refused a transition. See [CallMachine.transition]. */
class CallTransitionError(message: String) : IllegalStateException(message)
