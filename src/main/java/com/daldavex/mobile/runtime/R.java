package com.daldavex.mobile.runtime;

public final class R {
    private R() {}
}
