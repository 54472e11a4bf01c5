package com.daldavex.mobile.runtime

/** The five MSCAN compute substance classes. */
enum class MscanClass { MEMORY, STORAGE, COMPUTE, ACCELERATOR, NETWORK }
