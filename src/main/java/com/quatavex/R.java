package com.quatavex;

public final class R {
    private R() {
    }
}
