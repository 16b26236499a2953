/*
 * Replies are built only through the static factories, since the constructor is private: success
 * gives code 1 with optional data, and fail gives code 0 with a message.
 */
package cn.net.ixrenex.core.bean;

import lombok.Getter;

/**
 * The reply of every platform endpoint: {"code": 1 success | 0 failure, "msg": ..., "data": ...}.
 */
@Getter
public class ResultT {
    private final int code;
    private String msg;
    private final Object data;

    private ResultT(int code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static ResultT success() {
        return new ResultT(1, null, null);
    }

    public static ResultT success(Object data) {
        return new ResultT(1, null, data);
    }

    public static ResultT fail(String msg) {
        return new ResultT(0, msg, null);
    }

    /**
     * Overwrites the message in place and returns the same reply, so it can be chained after a
     * factory.
     */
    public ResultT msg(String msg) {
        this.msg = msg;
        return this;
    }
}
