package com.daldavex.mobile.shell;

public final class R {
    private R() {}
}
