/*
 * REST endpoints under /platform/funcInfo that read one ac_page row by id through the
 * dictDao-qualified Dao and pass page release and release-version requests on to FuncServ. The
 * release endpoint turns the service's prefixed status string into a ResultT, either success with
 * an optional message or failure with a reason.
 */
package cn.net.ixrenex.platform.function;

import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.platform.function.service.FuncServ;

import com.alibaba.fastjson2.JSONObject;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController("platformFuncInfo")
@RequestMapping("/platform/funcInfo")
public class FuncInfo {

    private final Dao dictDao;

    private final FuncServ funcServ;

    public FuncInfo(@Qualifier("dictDao") Dao dictDao, FuncServ funcServ) {
        this.dictDao = dictDao;
        this.funcServ = funcServ;
    }

    @RequestMapping("load")
    public ResultT load(@RequestBody JSONObject param) {
        // The id is bound as a query parameter. The row, or whatever queryJSON gives when no row
        // matches, is returned as is.
        JSONObject json = dictDao.queryJSON("select * from ac_page where id=?", new Object[]{param.getString("id")});
        return ResultT.success(json);
    }

    @RequestMapping("pageRelease")
    public ResultT pageRelease(@RequestBody JSONObject param) {
        String info = funcServ.pageRelease(param);
        // The service reports its outcome as a string starting with "success:", with an optional
        // message after it. For example, "success:" gives a bare success, and "success:done" gives
        // success with {msg: "done"}. replace removes every occurrence of the marker, not only the
        // leading one.
        if (info.startsWith("success:")) {
            info = info.replace("success:", "");
            if (info.isBlank()) {
                return ResultT.success();
            }
            JSONObject rs = new JSONObject();
            rs.put("msg", info);
            return ResultT.success(rs);
        } else {
            // Any reply that does not start with "success:" is reported as a failure, with the
            // "fail:" marker stripped wherever it appears.
            info = info.replace("fail:", "");
            return ResultT.fail(info);
        }
    }

    @RequestMapping("getReleaseVersion")
    public ResultT getReleaseVersion(@RequestBody JSONObject param) {
        // Nothing from the service call is put into the response. The caller learns only that no
        // exception was thrown.
        funcServ.getReleaseVersion(param.getString("id"));
        return ResultT.success();
    }
}
