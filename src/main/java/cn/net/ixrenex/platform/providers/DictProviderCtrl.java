/*
 * Reads the enabled items of system dictionaries from sys_dict_item in sort_no order, returning
 * each item's code as value. options answers several dictionaries at once, keyed by dictionary
 * code and enriched with color and icon from sys_status. items answers exactly one dictionary as a
 * plain array.
 */
package cn.net.ixrenex.platform.providers;

import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.dbManager.Dao;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("autocode/dictProvider")
public class DictProviderCtrl {

    private final Dao dao;

    public DictProviderCtrl(Dao dao) {
        this.dao = dao;
    }

    @RequestMapping("options")
    public ResultT options(@RequestBody JSONArray dictArray){
        JSONObject dictOptions = new JSONObject();
        for(int i=0,size=dictArray.size();i<size;i++){
            String dictCode = dictArray.getString(i);
            // The left join keeps items that have no sys_status row, leaving their style columns
            // empty.
            JSONArray dictItems = dao.queryJSONArray("select t1.code value,t1.label,t2.font_color,t2.icon,t2.icon_color from sys_dict_item t1 left join sys_status t2 on t1.code=t2.code where t1.dict_code=? and t1.enable='Y' order by t1.sort_no",dictCode);
            dictOptions.put(dictCode,dictItems);
        }
        return ResultT.success(dictOptions);
    }

    @RequestMapping("items")
    public ResultT items(@RequestBody() JSONArray dictArray){
        // An empty array, or one with more than one code, throws; only a single code is answered.
        int size = dictArray.size();
        if(size==0){
            throw new RuntimeException("dictCode不能为空");
        }
        if(size==1){
            String dictCode = dictArray.getString(0);
            JSONArray dictItems = dao.queryJSONArray("select code value,label from sys_dict_item where dict_code=? and enable='Y' order by sort_no",dictCode);
            return ResultT.success(dictItems);
        }
        throw new RuntimeException("dictCode只能传递一个参数");
    }


}
