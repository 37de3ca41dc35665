package com.af.v4.system.common.core.exception;

/**
 * 替身：代替厂商 common-core 模块中的业务异常，只含本库用到的成员。
 */
public class ServiceException extends RuntimeException {

    private final Integer code;

    public ServiceException(String message, Integer code) {
        super(message);
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
