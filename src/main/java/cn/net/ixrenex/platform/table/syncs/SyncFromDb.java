/*
 * Mirrors table metadata passed in as JSON into the dictionary tables ac_table, ac_table_fields
 * and ac_table_ref through the injected Dao. For each table model, execute inserts the table row
 * if it is new, then inserts or updates one row per column and deletes stored columns no longer
 * listed. It then merges index parts by name and inserts or updates reference rows for the
 * exported keys. After all tables are processed, it deletes reference rows whose primary-key field
 * or foreign table and field no longer exist, and marks the tables that owned them with is_sync
 * 'N'.
 */
package cn.net.ixrenex.platform.table.syncs;

import cn.hutool.core.util.StrUtil;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.IdWorker;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncFromDb { 
	private final Dao dictDao;
	public SyncFromDb(Dao dao) {
		dictDao = dao;
	}
	public boolean execute(JSONArray tables) {
		int tableCount = tables.size();
        for (int i = 0; i < tableCount; i++) {
        	
        	JSONObject tableModel = tables.getJSONObject(i);
        	// Table names are lower-cased before the lookup, so a source name like "Orders"
        	// matches the stored "orders"; a model without tableName fails here.
        	String tableName = tableModel.getString("tableName").toLowerCase();
        	System.out.println(i+":"+tableName);
        	JSONObject tableJson = dictDao.queryJSON("select * from ac_table where table_name=?", new Object[]{tableName});
        	// An empty result stands for "no stored row": the new row gets a fresh ulid, a
        	// camel-case code, the category "default" and is_sync "N".
        	if(tableJson.isEmpty()) {
        		tableJson.put("id", IdWorker.ulid());
    			tableJson.put("tableName", tableName.toLowerCase());
    			tableJson.put("code", StrUtil.toCamelCase(tableName));
    			tableJson.put("remarks", tableModel.getString("remarks"));
    			tableJson.put("categoryCode", "default");
    			tableJson.put("isSync","N");
    			dictDao.createJSON(tableJson, "ac_table");
        	}
        	
        	// Read after the possible insert, so a table created just above uses its new ulid.
        	String tableId = tableJson.getString("id");
        	JSONArray columns = tableModel.getJSONArray("columns");
        	int columnCount = columns.size();
        	// Collects every column name of this model, used after the loop to delete stored
        	// columns that are no longer present.
        	List<String> fields = new ArrayList<>();
        	for (int j = 0; j < columnCount; j++) {
        		JSONObject columnModel = columns.getJSONObject(j);
            	JSONObject fieldJson = dictDao.queryJSON("select * from ac_table_fields where table_id=? and name=?", new Object[]{tableJson.getString("id"),columnModel.getString("name")});
        		if(columnModel.getString("defaultvalue")!=null) {
            		String dv = columnModel.getString("defaultvalue");
            		// Removes the wrapping from database default expressions before storing:
            		// "((0))" becomes "0", "(N'abc')" becomes "abc" and "('x')" becomes "x"; other
            		// forms are kept as they are.
            		if(dv.startsWith("((")) {
            			dv = dv.replace("((","").replace("))","");
                		columnModel.put("defaultvalue", dv);
            		}else if(dv.startsWith("(N'")) {
            			dv = dv.replace("(N'","").replace("')","");
                		columnModel.put("defaultvalue", dv);
            		}else if(dv.startsWith("('")) {
            			dv = dv.replace("('","").replace("')","");
                		columnModel.put("defaultvalue", dv);
            		}
            	}
        		fields.add(columnModel.getString("name"));
            	if(fieldJson.isEmpty()) {
            		columnModel.put("id", IdWorker.ulid());
            		columnModel.put("tableId", tableJson.getString("id"));
            		dictDao.createJSON(columnModel, "ac_table_fields");
            	}else {
            		columnModel.put("id", fieldJson.getString("id"));
            		columnModel.put("tableId", tableJson.getString("id"));
            		// A stored default starting with "@" wins over the value from the source, so
            		// it survives every sync.
            		if(fieldJson.getString("defaultvalue")!=null && fieldJson.getString("defaultvalue").startsWith("@")) {
            			columnModel.put("defaultvalue", fieldJson.getString("defaultvalue"));
            		}
            		String remarks = fieldJson.getString("remarks");
            		// When the stored row already has non-blank remarks, the source remarks are
            		// taken out of the model so the update does not carry them.
            		if(remarks!=null && !remarks.isBlank()) {
            			columnModel.remove("remarks");
            		}
            		dictDao.updateJSON(columnModel, "ac_table_fields");
            	}
            	
        	}
        	// Deletes this table's field rows whose name is not among the columns just processed.
        	dictDao.executeUpdate("delete from ac_table_fields where table_id=? and name not in (?)", new Object[]{tableId,fields});
        	
        	JSONArray indexInfos = tableModel.getJSONArray("indexInfos");
        	Map<String,JSONObject> indexMap = new HashMap<>();
        	int indexCount = indexInfos.size();
        	for (int j = 0; j < indexCount; j++) {
        		JSONObject index = indexInfos.getJSONObject(j);
        		index.put("name", index.getString("name").toLowerCase());
        		String name = index.getString("name");
        		// Rows sharing an index name are merged into one entry: parts "A" then "B" of
        		// index "IX_A" give fieldName "a,b".
        		if(indexMap.containsKey(name)) {
        			JSONObject indexJson = indexMap.get(name);
        			String fieldName = indexJson.getString("fieldName") + "," + index.getString("fieldName");
        			indexJson.put("fieldName", fieldName.toLowerCase());
        		}else {
        			index.put("tableId", tableId);
            		index.put("fieldName", index.getString("fieldName").toLowerCase());
        			indexMap.put(name, index);
        		}
        		
        	}
        	
        	
        	JSONArray exportedKeys = tableModel.getJSONArray("exportedKeys");
        	int keyCount = exportedKeys.size();
        	for (int j = 0; j < keyCount; j++) {
        		JSONObject exportedKey = exportedKeys.getJSONObject(j);
        		exportedKey.put("fkTable", exportedKey.getString("fkTable").toLowerCase());
        		exportedKey.put("fkField", exportedKey.getString("fkField").toLowerCase());
        		exportedKey.put("pkField", exportedKey.getString("pkField").toLowerCase());
        		// A reference is identified by this table's id together with the lower-cased
        		// foreign table and field.
        		JSONObject refJson = dictDao.queryJSON("select * from ac_table_ref where table_id=? and fk_table=? and fk_field=?", new Object[]{tableId,exportedKey.getString("fkTable"),exportedKey.getString("fkField")});
            	if(refJson.isEmpty()) {
            		exportedKey.put("id", IdWorker.ulid());
            		exportedKey.put("tableId", tableId);
            		dictDao.createJSON(exportedKey, "ac_table_ref");
            	}else {
            		// Updates keep the stored id and tableId, so the existing row is overwritten
            		// in place.
            		exportedKey.put("id", refJson.getString("id"));
            		exportedKey.put("tableId", refJson.getString("tableId"));
            		dictDao.updateJSON(exportedKey, "ac_table_ref");
            	}
        	}
        	dictDao.executeUpdate("update ac_table set is_sync='N' where id =? ",new Object[]{tableJson.getString("id")});
        }
        // The owning table ids are read before the deletes below, which remove exactly the rows
        // these queries find.
        List<String> pkMissingIds = dictDao.queryListValue("select table_id from ac_table_ref where not exists(select 1 from ac_table_fields where ac_table_fields.table_id=ac_table_ref.table_id and ac_table_fields.name=ac_table_ref.pk_field)", String.class);
        List<String> fkMissingIds = dictDao.queryListValue("select table_id from ac_table_ref where not exists(select 1 from ac_table t1,ac_table_fields t2 where t1.id = t2.table_id and t1.table_name=ac_table_ref.fk_table AND ac_table_ref.fk_field = t2.name)", String.class);
        pkMissingIds.addAll(fkMissingIds);
        dictDao.executeUpdate("delete from ac_table_ref where not exists(select 1 from ac_table_fields where ac_table_fields.table_id=ac_table_ref.table_id and ac_table_fields.name=ac_table_ref.pk_field)");
        dictDao.executeUpdate("delete from ac_table_ref where not exists(select 1 from ac_table t1,ac_table_fields t2 where t1.id = t2.table_id and t1.table_name=ac_table_ref.fk_table AND ac_table_ref.fk_field = t2.name)");
        if(!pkMissingIds.isEmpty()) {
        	// The combined id list is used only when at least one dangling reference was found;
        	// the method returns true on every path that does not throw.
        	dictDao.executeUpdate("update ac_table set is_sync='N' where id in (?)", new Object[] {pkMissingIds});
        }
		return true;
	}
}
