/*
 * Caches table remarks from ac_table by table name in a concurrent map, querying dictDao on a
 * miss. A missing or blank remark returns the table name itself.
 */
package cn.net.ixrenex.platform.table.cache;

import cn.net.ixrenex.dbManager.Dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * 系统表对应的中文描述
 */
@Component
public class DataBaseCache {
    private final Dao dictDao;
    private final Map<String,String> tableMap;

    public DataBaseCache(@Qualifier("dictDao") Dao dictDao){
        this.dictDao = dictDao;
        tableMap = new ConcurrentHashMap<>();
    }

    public String getTableRemark(String tableName){
        if(tableMap.containsKey(tableName)){
            return tableMap.get(tableName);
        }
        String remarks = dictDao.queryValue("select remarks from ac_table where table_name=?",String.class,tableName);
        // These fallbacks are not cached, so such names are queried again on every call.
        if(remarks==null || remarks.isBlank()){
            return tableName;
        }else{
            tableMap.put(tableName,remarks);
            return remarks;
        }
    }
}
