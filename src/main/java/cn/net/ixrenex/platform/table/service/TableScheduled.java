/*
 * Runs a background job that pushes locally changed table designs to the remote server and drops
 * remote tables whose names are queued for deletion, but only under the dev profile. Tables marked
 * is_sync='N' are sent one by one through TableServ.syncToServer. Queued names go through the web
 * client, and a row leaves ac_table_del only after the server answers with code 1.
 */
package cn.net.ixrenex.platform.table.service;

import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.platform.config.SpringProfileConfig;
import cn.net.ixrenex.platform.design.webclient.AcWebClient;

import com.alibaba.fastjson2.JSONObject;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@Slf4j
@Configuration
@EnableScheduling
public class TableScheduled {
    private final Dao dictDao;
    private final TableServ tableServ;
    private final AcWebClient acWebClient;
    private final SpringProfileConfig profileConfig;

    public TableScheduled(@Qualifier("dictDao") Dao dictDao, TableServ tableServ, AcWebClient acWebClient, SpringProfileConfig profileConfig) {
        this.dictDao = dictDao;
        this.tableServ = tableServ;
        this.acWebClient = acWebClient;
        this.profileConfig = profileConfig;
    }

    // fixedDelay 单位毫秒
    @Scheduled(fixedDelay = 1_000 * 60)
    public void execute(){
        // Under any other profile, including a null one, each run returns at once and nothing is
        // sent.
        if(!"dev".equals(profileConfig.getProfile())){
            return;
        }
        try{
            //本地数据发生了变化
            List<String> ids = dictDao.queryListValue("select id from ac_table where is_sync='N'", String.class);
            for(String tableId : ids){
                // Each table is pushed on its own, so a failure is logged and the rest still
                // sync. A table keeps is_sync='N' until syncToServer marks it, so it is retried on
                // the next run.
                try{
                    tableServ.syncToServer(tableId);
                }catch (Exception e){
                    log.error(e.getMessage());
                }
            }
            //需要删除远程表
            List<String> delIds = dictDao.queryListValue("select table_name from ac_table_del", String.class);
            for(String tableName : delIds){
                JSONObject rs = acWebClient.delTable(tableName);
                // Code 1 means the server removed the table; on any other code the row stays
                // queued and is tried again on the next run.
                if(rs.getIntValue("code") == 1){
                    dictDao.executeUpdate("delete from ac_table_del where table_name=?",tableName);
                }else{
                    log.error(rs.getString("msg"));
                }
            }
        }catch (Exception e){
            log.error(e.getMessage());
        }
    }


}
