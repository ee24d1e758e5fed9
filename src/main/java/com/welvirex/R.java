package com.welvirex;

public final class R {
    private R() {
    }
}
