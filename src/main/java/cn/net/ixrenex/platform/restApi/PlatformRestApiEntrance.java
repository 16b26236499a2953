/*
 * Reserves the /platform/restApiEntrance path for a REST controller that declares no handlers.
 */
package cn.net.ixrenex.platform.restApi;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/platform/restApiEntrance")
@RestController
public class PlatformRestApiEntrance {
}
