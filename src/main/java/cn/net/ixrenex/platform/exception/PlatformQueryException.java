/*
 * A checked exception whose four constructors pass an optional message and cause unchanged to
 * Exception, so any method throwing it must declare or catch it.
 */
package cn.net.ixrenex.platform.exception;

/**
 * 拟态引擎数据查询异常
 **/
public class PlatformQueryException extends Exception {

    public PlatformQueryException() {
    }

    public PlatformQueryException(String message) {
        super(message);
    }

    public PlatformQueryException(String message, Throwable cause) {
        super(message, cause);
    }

    public PlatformQueryException(Throwable cause) {
        super(cause);
    }
}
