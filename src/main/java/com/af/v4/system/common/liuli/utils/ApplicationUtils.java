/*
 * Reads the tenant, namespace and runtime environment from the Spring Environment on every call,
 * so nothing is cached and a later change to a property source is seen. A missing key throws
 * IllegalStateException from getRequiredProperty at call time, not at startup.
 */
package com.af.v4.system.common.liuli.utils;

import com.af.v4.system.common.core.enums.EnvType;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * <p>
 *    应用信息工具：从Spring配置中读取租户、命名空间及运行环境
 * </p>
 *
 */
@Component
public class ApplicationUtils {

    private final Environment environment;

    public ApplicationUtils(Environment environment) {
        this.environment = environment;
    }

    /**
     * @return 租户名称（配置 liuli.tenant-name）
     */
    public String getTenantName() {
        return environment.getRequiredProperty("liuli.tenant-name");
    }

    /**
     * @return 应用名称，即命名空间名称（配置 spring.application.name）
     */
    public String getApplicationName() {
        return environment.getRequiredProperty("spring.application.name");
    }

    /**
     * @return 运行环境（配置 liuli.env，取值如 dev、prod）
     */
    public EnvType getEnvType() {
        // The value is upper-cased before valueOf, so "prod" or "Prod" give PROD; any name that is
        // not an EnvType constant throws IllegalArgumentException.
        return EnvType.valueOf(environment.getRequiredProperty("liuli.env").toUpperCase());
    }
}
