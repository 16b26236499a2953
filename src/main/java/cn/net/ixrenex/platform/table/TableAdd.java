/*
 * Exposes one endpoint that reads every row of ac_table_category from the dictionary database,
 * ordered by code, and returns the rows as a success result.
 */
package cn.net.ixrenex.platform.table;

import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.dbManager.Dao;

import com.alibaba.fastjson2.JSONArray;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/platform/tableAdd")
@RestController("platformTableAdd")
public class TableAdd {

    /**
     * Dictionary database; the category rows live there.
     */
    private final Dao dictDao;

    public TableAdd(@Qualifier("dictDao") Dao dictDao) {
        this.dictDao = dictDao;
    }

    //查询表分类
    @RequestMapping("tableCategory")
    public ResultT tableCategory(){
        JSONArray array=dictDao.queryJSONArray("select * from ac_table_category order by code");
        return ResultT.success(array);
    }


}
