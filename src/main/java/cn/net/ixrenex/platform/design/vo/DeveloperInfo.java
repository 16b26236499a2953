package cn.net.ixrenex.platform.design.vo;

import lombok.Data;

/**
 * The developer signed in to the design server.
 */
@Data
public class DeveloperInfo {
    private String token;
    private String email;
    private String phone;
    private String fullname;
    private String username;
}
