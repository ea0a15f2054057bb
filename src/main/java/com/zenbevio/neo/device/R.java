package com.zenbevio.neo.device;

public final class R {
    private R(){}
}
