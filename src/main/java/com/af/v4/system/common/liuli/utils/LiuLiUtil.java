/*
 * Supplies the config center's base address from liuli.cloud-url, read again on every call; if the
 * property is absent, the call throws IllegalStateException.
 */
package com.af.v4.system.common.liuli.utils;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * <p>
 *    liuli配置中心工具
 * </p>
 *
 */
@Component
public class LiuLiUtil {

    private final Environment environment;

    public LiuLiUtil(Environment environment) {
        this.environment = environment;
    }

    /**
     * @return 云端配置中心的地址（配置 liuli.cloud-url）
     */
    public String getCloudUrl() {
        return environment.getRequiredProperty("liuli.cloud-url");
    }
}
