/*
 * Lists, page by page, users of the caller's organisation who are not in a given user group, and
 * adds their department names. The page is fetched first through Dao.queryPageAndData. The
 * usernames on that page then drive a second query for department memberships in the same
 * organisation. Matching department names are merged into each user row's "dept" field as a
 * comma-separated list.
 */
package cn.net.ixrenex.platform.roles;

import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.core.utils.UserThreadLocalUtils;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.SqlWrapperBuilder;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/platform/ugroup")
public class PlatformUgroupCtrl {
    private final Dao dao;

    public PlatformUgroupCtrl(Dao dao) {
        this.dao = dao;
    }

    @RequestMapping("selectUserNotInUgroup")
    public ResultT selectUserNotInUgroup(@RequestBody JSONObject param) {
        JSONObject pagingData = param.getJSONObject("pagingData");
        JSONObject operData = param.getJSONObject("operData");
        String ugroupId = operData.getString("ugroupId");

        SqlWrapperBuilder swb = new SqlWrapperBuilder("sys_users t1,sys_organ_users t2");
        swb.selectColumn("t1.*");
        swb.where("t1.username = t2.username and t2.org_code=?", UserThreadLocalUtils.getOrgCode());
        // Any membership row for this group excludes the user. This subquery checks group and
        // username only, not organisation.
        swb.where("not exists(select t3.id from sys_ugroup_users t3 where t3.username=t1.username and t3.ugroup_id=?)", ugroupId);
        String keyWord = operData.getString("keyWord");
        if (keyWord != null && !keyWord.isBlank()) {
            // The keyword is trimmed and wrapped in wildcards, then matched against username and
            // full name only.
            keyWord = "%" + keyWord.trim() + "%";
            swb.where("(t1.username like ? or t1.fullname like ?)", keyWord, keyWord);
        }
        JSONObject rs = dao.queryPageAndData(swb, pagingData);
        JSONArray data = rs.getJSONArray("data");
        // Only usernames from the current page are collected, so the department query covers at
        // most one page of users.
        List<String> userList = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            userList.add(data.getJSONObject(i).getString("username"));
        }
        // An empty page skips the department lookup, and the result is returned unchanged.
        if (!userList.isEmpty()) {
            String sql = "select t1.username,t2.dept from sys_department_user t1,sys_departments t2 where t1.dept_id=t2.id and t2.org_code=? and t1.username in (?) order by username";
            JSONArray deptArray = dao.queryJSONArray(sql, UserThreadLocalUtils.getOrgCode(), userList);
            for (int i = 0; i < data.size(); i++) {
                JSONObject user = data.getJSONObject(i);
                String username = user.getString("username");
                // Every user is compared with every department row, and each match adds one
                // department name to that user.
                for (int j = 0; j < deptArray.size(); j++) {
                    JSONObject deptJson = deptArray.getJSONObject(j);
                    String username2 = deptJson.getString("username");
                    if (username2.equals(username)) {
                        String dept = user.getString("dept");
                        String dept2 = deptJson.getString("dept");
                        // The first match fills an empty dept, and later matches are appended
                        // after a comma. For example, rows for departments A and then B give
                        // "A,B".
                        if (dept == null || dept.isBlank()) dept = dept2;
                        else dept = dept + "," + dept2;

                        user.put("dept", dept);
                    }
                }
            }
        }
        return ResultT.success(rs);
    }
}
