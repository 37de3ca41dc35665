package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

/**
 * 替身：代替厂商 api 模块中 af-system 服务的业务逻辑Feign接口，只含本库用到的成员。
 */
public interface RemoteLogicService {

    /**
     * 执行 af-system 的业务逻辑
     * @param logicName 业务逻辑名称
     * @param params    JSON格式的参数，作为请求体
     * @param source    调用来源，放在请求头中
     */
    @RequestLine("POST /logic/{logicName}")
    @Headers({"Content-Type: application/json", "X-From-Source: {source}"})
    R<Object> run(@Param("logicName") String logicName, String params, @Param("source") String source);
}
