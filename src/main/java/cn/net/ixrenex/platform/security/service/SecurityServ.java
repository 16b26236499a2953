/*
 * Checks passwords for the logged-in user. One method compares a plain password with the stored
 * hash, and the other tests a new password against the policy row in autocode_pwpolicy.
 */
package cn.net.ixrenex.platform.security.service;

import cn.net.ixrenex.core.utils.PasswordUtils;
import cn.net.ixrenex.core.utils.UserThreadLocalUtils;
import cn.net.ixrenex.dbManager.Dao;

import com.alibaba.fastjson2.JSONObject;

import org.springframework.stereotype.Service;

/**
 * 安全相关接口
 */
@Service("platformSecurityServ")
public class SecurityServ {

    private final Dao dao;

    public SecurityServ(Dao dao) {
        this.dao = dao;
    }

    /**
     * 判断原密码是否正确
     * @return 密码是否正确
     */
    public boolean checkPassword(String password){
        // The username is taken from UserThreadLocalUtils for the current thread, not from a
        // parameter.
        String hashed = dao.queryValue("select passwrd from sys_users where username=?",String.class,UserThreadLocalUtils.getUserName());
        return PasswordUtils.checkpw(password,hashed);
    }

    public String checkPasswordValidate(String password) {
        JSONObject rules = dao.queryJSON("select * from autocode_pwpolicy");
        JSONObject rs = PasswordUtils.validate(rules, password);
        // Code 1 from PasswordUtils.validate means the password passes; any other code returns its
        // message instead of success.
        if(rs.getIntValue("code") == 1){
            return "success";
        }
        return rs.getString("msg");
    }
}
