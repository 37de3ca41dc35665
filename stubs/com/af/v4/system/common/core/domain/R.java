package com.af.v4.system.common.core.domain;

import org.json.JSONObject;

/**
 * 替身：代替厂商 common-core 模块中的响应结果 {code, msg, data}，只含本库用到的成员。
 */
public class R<T> {

    private final Integer code;
    private final String msg;
    private final T data;

    private R(Integer code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    /**
     * 由 {code, msg, data} 结构的JSON构建响应结果
     */
    public static R<JSONObject> build(JSONObject response) {
        return new R<>(response.getInt("code"), response.optString("msg"), response.optJSONObject("data"));
    }

    public Integer getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    /**
     * 将整个响应还原为 {code, msg, data} 结构的JSON
     */
    public JSONObject parseResponseJson() {
        return new JSONObject().put("code", code).put("msg", msg).put("data", data);
    }

    @Override
    public String toString() {
        return parseResponseJson().toString();
    }
}
