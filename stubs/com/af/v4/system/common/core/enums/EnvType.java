package com.af.v4.system.common.core.enums;

/**
 * 替身：代替厂商 common-core 模块中的运行环境枚举，只含本库用到的成员。
 */
public enum EnvType {
    DEV("dev"),
    PROD("prod");

    private final String value;

    EnvType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
