/*
 * Batch save endpoint that writes every element of the request array to one configured table.
 * Table metadata, column info from providerServ.columnsMsg and rules of types 11 and 12 are loaded
 * once, then saveServ.save is called for each element in array order. saveServ comes in through
 * the constructor, while the inherited dependencies use @Resource.
 */
package cn.net.ixrenex.platform.providers;

import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.platform.exception.PlatformQueryException;
import cn.net.ixrenex.platform.providers.service.SaveServ;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 批量插入
 */
@RestController
@RequestMapping("autocode/saveBatchProvider")
public class SaveBatchProviderCtrl extends ProviderCtrl {
  private final SaveServ saveServ;
  public SaveBatchProviderCtrl(SaveServ saveServ) {
    this.saveServ = saveServ;
  }

  @RequestMapping("{tableCode}")
  @Transactional
  public ResultT execute(@PathVariable("tableCode") String tableCode, @RequestBody JSONArray array) throws PlatformQueryException {
    // An empty array fails at once, before any metadata lookup.
    if (array.isEmpty()) {
      return ResultT.fail("传入参数为空");
    }
    JSONObject table = tableMsg(tableCode);
    //表名称
    String tableName = table.getString("tableName");
    //表的所有字段信息
    JSONArray columnsMsg = providerServ.columnsMsg(table.getString("id"));
    JSONArray rules = dictDao.queryJSONArray("select * from ac_table_rules where rule_type in (11,12) and table_id=?", table.getString("id"));
    int arraysize = array.size();
    for (int i = 0; i < arraysize; i++) {
      JSONObject data = array.getJSONObject(i);
      saveServ.save(data, tableName, columnsMsg, rules);
    }
    // The request array itself is returned.
    return ResultT.success(array);
  }

}
