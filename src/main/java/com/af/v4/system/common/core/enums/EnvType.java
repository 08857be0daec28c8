/*
 * Maps a profile name to DEV or PROD ignoring case; a null or unmatched name yields DEV.
 */
package com.af.v4.system.common.core.enums;

public enum EnvType {
    DEV,
    PROD;

    public static EnvType toType(String value) {
        for (EnvType type : values()) {
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return DEV;
    }
}
