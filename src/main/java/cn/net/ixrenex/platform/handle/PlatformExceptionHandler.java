/*
 * Catches any exception that escapes a controller, logs its message, and replies with that message
 * as the body of a 500 response.
 */
package cn.net.ixrenex.platform.handle;

import cn.net.ixrenex.platform.config.SpringProfileConfig;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@ControllerAdvice
@Slf4j
public class PlatformExceptionHandler implements ErrorController {

    private final SpringProfileConfig springProfileConfig;

    public PlatformExceptionHandler(SpringProfileConfig springProfileConfig) {
        this.springProfileConfig = springProfileConfig;
    }

    @ExceptionHandler(Exception.class)
    public ResponseEntity<String> handleAllExceptions(Exception ex) {
        // Only the dev profile also prints the full stack trace to standard error; every other
        // profile logs just the message.
        if (springProfileConfig.getProfile().equals("dev")) {
            ex.printStackTrace();
            log.error(ex.getMessage());
        } else {
            log.error(ex.getMessage());
        }
        // The response is the same whatever the profile or exception type, so clients receive the
        // raw exception message.
        return new ResponseEntity<>(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
    }
}
