/*
 * Exposes an HTTP endpoint that passes the table code from the path and the JSON body to SaveServ
 * inside one transaction, then returns that same body object as the success result.
 */
package cn.net.ixrenex.platform.providers;

import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.platform.providers.service.SaveServ;

import com.alibaba.fastjson2.JSONObject;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("autocode/saveProvider")
public class SaveProviderCtrl extends ProviderCtrl {
    private final SaveServ saveServ;

    public SaveProviderCtrl(SaveServ saveServ) {
        this.saveServ = saveServ;
    }

    @RequestMapping("{tableCode}")
    @Transactional
    public ResultT execute(@PathVariable String tableCode, @RequestBody JSONObject data) {
        // The same JSONObject reference is returned afterward, so if the service changes this
        // object, the response shows those changes.
        saveServ.saveByTableCode(tableCode, data);
        return ResultT.success(data);
    }
}
