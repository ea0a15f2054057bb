package com.brareno.device.model;

/**
 * Languages a push payload can carry its title and content in.
 */
public enum LocalCd {
    KOR, JPN, ZHO, ENG
}
