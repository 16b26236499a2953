package cn.net.ixrenex.platform.file.service;

import cn.hutool.core.util.StrUtil;
import cn.net.ixrenex.core.utils.UserThreadLocalUtils;
import cn.net.ixrenex.dbManager.Dao;

import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.util.Date;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
public class FileServ {
    private final Dao dao;
    public FileServ(Dao dao) {
        this.dao = dao;
    }

    @Transactional
    public void delFile(String fileId) {
        JSONObject json = dao.queryJSON("select * from autocode_file where id=?",new Object[] {fileId});
        String busiId = json.getString("busiId");
        String tableName = json.getString("tableName");
        String tableColumn = json.getString("tableColumn");
        if(StrUtil.isNotBlank(tableColumn)&&StrUtil.isNotBlank(tableName)&&StrUtil.isNotBlank(busiId)) {
            try {
                dao.executeUpdate("update " + tableName + " set "+tableColumn+"=? where id=?", new Object[] {null,busiId});
            }catch (Exception e){
                //业务表更新失败时忽略
            }
        }
        dao.delFile(fileId);
    }

    @Transactional
    public JSONObject uploadFile(MultipartFile file,String tableName, String tableColumn, String busiId, String attachmentType) throws IOException {
        if(StrUtil.isBlank(tableName)) throw new RuntimeException("tableName参数不能为空");
        if(StrUtil.isBlank(busiId)) throw new RuntimeException("busiId参数不能为空");
        String fileName = file.getOriginalFilename();
        String fileType = "";
        if (file.getContentType() != null){
            fileType = file.getContentType().toUpperCase();
        }
        String fileId = dao.saveFile(file.getBytes(), fileName, fileType);
        JSONObject fj = new JSONObject();
        fj.put("busiId",busiId);
        fj.put("tableName",tableName.toLowerCase().trim());
        if(StrUtil.isNotBlank(tableColumn))fj.put("tableColumn",tableColumn.toLowerCase().trim());
        fj.put("uploadUser", UserThreadLocalUtils.getUserName());
        fj.put("uploadTime",new Date());
        fj.put("attachmentType",attachmentType);
        fj.put("id",fileId);
        fj.put("createTime",new Date());
        fj.put("fileName",fileName);
        dao.updateJSON(fj,"autocode_file");
        return fj;
    }

    @Transactional
    public JSONObject updateUploadFile(MultipartFile file, String fileId) throws IOException{
        String fileName = file.getOriginalFilename();
        String fileType = "";
        if (file.getContentType() != null){
            fileType = file.getContentType().toUpperCase();
        }
        dao.updateFile(file.getBytes(), fileName, fileType, fileId);

        JSONObject fj = new JSONObject();
        fj.put("uploadUser", UserThreadLocalUtils.getUserName());
        fj.put("uploadTime",new Date());
        fj.put("id",fileId);
        fj.put("fileName",fileName);
        dao.updateJSON(fj,"autocode_file");
        return fj;
    }
}
