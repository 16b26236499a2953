/*
 * Updates one column of one row in a metadata-described table over HTTP, inside a transaction. The
 * table id and field name come from the path, and the body carries the row id plus the new value.
 * Table metadata, the field-to-column lookup and the dao used for the write come from
 * ProviderCtrl. Each early exit returns the same empty success result as a completed update.
 */
package cn.net.ixrenex.platform.providers;

import cn.hutool.core.util.StrUtil;
import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.platform.exception.PlatformQueryException;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("autocode/updateProvider")
public class UpdateProviderCtrl extends ProviderCtrl {
    @RequestMapping("{tableId}/{fieldName}")
    @Transactional
    public ResultT execute(@PathVariable String tableId, @PathVariable String fieldName, @RequestBody JSONObject data) throws PlatformQueryException {
        // Three guards skip the write: an empty body, a body without the named field, or a blank
        // id.
        if (data.isEmpty()) {
            return ResultT.success();
        }
        if (!data.containsKey(fieldName)) {
            return ResultT.success();
        }
        if (StrUtil.isBlank(data.getString("id"))) {
            return ResultT.success();
        }
        JSONObject table = tableMsg(tableId);
        String tableName = table.getString("tableName");
        String columnName = getColumnName(table.getString("id"), fieldName);
        // A blank column name means the field did not resolve for this table, so nothing is
        // written.
        if (StrUtil.isBlank(columnName)) {
            return ResultT.success();
        }
        String sql = "update " + tableName + " set " + columnName + "=? where id=?";
        Object value = data.get(fieldName);
        // The value is turned into one string bind parameter. Arrays, objects and lists become
        // JSON text, and blank strings become null. For example, "  " stores null and 5 stores
        // "5".
        String strValue;
        if (value == null) {
            strValue = null;
        } else if (value instanceof JSONArray) {
            strValue = ((JSONArray) value).toJSONString();
        } else if (value instanceof JSONObject) {
            strValue = ((JSONObject) value).toJSONString();
        } else if (value instanceof List) {
            strValue = JSONArray.toJSONString(value);
        } else if (value instanceof String) {
            if (((String) value).isBlank()) {
                strValue = null;
            } else {
                strValue = value.toString();
            }
        } else {
            strValue = value.toString();
        }
        dao.executeUpdate(sql, strValue, data.getString("id"));
        return ResultT.success();
    }
}
