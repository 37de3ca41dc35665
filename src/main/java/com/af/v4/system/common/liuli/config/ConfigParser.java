/*
 * Maps a config type to the step that turns fetched config content into its compiled form; for
 * JSON that step hands back the very object it received.
 */
package com.af.v4.system.common.liuli.config;

import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;

import org.json.JSONObject;

/**
 * <p>
 *    liuli配置预编译器
 * </p>
 *
 */
public interface ConfigParser {

    /**
     * 获取某个配置类型的预编译器
     * @param type 配置类型
     * @return 预编译器
     */
    static ConfigParser build(LiuLiConfigTypeEnum type) {
        // The switch expression has no default, so each constant added to LiuLiConfigTypeEnum must
        // get a case here or this will not compile.
        return switch (type) {
            // JSON配置无需转换，原样返回
            case JSON -> content -> content;
        };
    }

    /**
     * 预编译配置内容
     * @param content 配置内容（含 globalProp）
     * @return 预编译后的配置内容
     */
    JSONObject parse(JSONObject content);
}
