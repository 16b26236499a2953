package cn.net.ixrenex.platform.design.vo;

import lombok.Data;

/**
 * The application the licence names.
 */
@Data
public class AppInfo {
    private String appid;
    private String appName;
    private String code;
    private String license;
}
