/*
 * Lists the config types the cloud may report and turns a reported type name into one of them,
 * rejecting any unknown name.
 */
package com.af.v4.system.common.liuli.config.enums;

import com.af.v4.system.common.core.exception.ServiceException;

/**
 * <p>
 *    liuli配置文件类型，对应云端返回的 data.type
 * </p>
 *
 */
public enum LiuLiConfigTypeEnum {

    /**
     * JSON配置
     */
    JSON;

    /**
     * 将云端返回的类型名称转换为枚举
     * @param type 类型名称
     * @return 对应的类型，未知类型抛出 ServiceException
     */
    public static LiuLiConfigTypeEnum toType(String type) {
        for (LiuLiConfigTypeEnum value : values()) {
            // The match ignores case, so "json" and "JSON" both give JSON; a null type matches
            // nothing, because equalsIgnoreCase(null) is false, and so reaches the throw.
            if (value.name().equalsIgnoreCase(type)) {
                return value;
            }
        }
        // For example "yaml" ends here with code 500, and the name appears in the message.
        throw new ServiceException("未知的liuli配置类型：" + type, 500);
    }
}
