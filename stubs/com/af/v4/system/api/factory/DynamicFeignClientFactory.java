package com.af.v4.system.api.factory;

import java.nio.charset.StandardCharsets;

import com.af.v4.system.common.core.domain.R;
import feign.Feign;
import feign.Util;
import org.json.JSONObject;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 替身：代替厂商 api 模块中的动态Feign客户端工厂，用feign-core构建客户端，只含本库用到的成员。
 * 服务的地址取自以服务名命名的配置，例如 af-system.url。
 */
@Component
public class DynamicFeignClientFactory<T> {

    private final Environment environment;

    public DynamicFeignClientFactory(Environment environment) {
        this.environment = environment;
    }

    /**
     * 构建访问某个服务的Feign客户端，每个响应都用 R.build 解析
     */
    public T getFeignClient(Class<T> type, String serviceName) {
        return Feign.builder()
                .decoder((response, returnType) ->
                        R.build(new JSONObject(Util.toString(response.body().asReader(StandardCharsets.UTF_8)))))
                .target(type, environment.getRequiredProperty(serviceName + ".url"));
    }
}
