/*
 * Keeps uploaded files either as bytes through the Dao or on disk under the configured root
 * directory, with metadata rows in autocode_file. Upload checks tableName and busiId, builds a
 * metadata object and picks a branch from the configured storage. Replace and delete instead
 * follow the storage value saved on the file's own record. Delete also clears the business column
 * that points at the file, then removes the record.
 */
package cn.net.ixrenex.platform.file.service;

import cn.hutool.core.util.StrUtil;
import cn.net.ixrenex.core.utils.UserThreadLocalUtils;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.platform.config.SpringProfileConfig;

import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.util.Date;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
public class FileServ {
    private final Dao dao;
    private final SpringProfileConfig springProfileConfig;
    public FileServ(Dao dao, SpringProfileConfig springProfileConfig) {
        this.dao = dao;
        this.springProfileConfig = springProfileConfig;
    }

    @Transactional
    public void delFile(String fileId) {
        // Loads the metadata record; busiId, tableName and tableColumn name the business row and
        // column that reference this file.
        JSONObject json = dao.queryJSON("select * from autocode_file where id=?",new Object[] {fileId});
        String busiId = json.getString("busiId");
        String tableName = json.getString("tableName");
        String tableColumn = json.getString("tableColumn");
        // The reference is cleared only when all three are set; e.g. tableName "order",
        // tableColumn "attach" and busiId "7" set order.attach to null for id 7. A failed update
        // is ignored, so the file record is still deleted.
        if(StrUtil.isNotBlank(tableColumn)&&StrUtil.isNotBlank(tableName)&&StrUtil.isNotBlank(busiId)) {
            try {
                dao.executeUpdate("update " + tableName + " set "+tableColumn+"=? where id=?", new Object[] {null,busiId});
            }catch (Exception e){
                //业务表更新失败时忽略
            }
        }
        // Storage is read from the record, so a file removed here keeps the backend it was saved
        // with, even after the config changes.
        if(!"database".equalsIgnoreCase(json.getString("storage")) && json.getString("filePath")!=null) {
            FileHandle.deleteFromDisk(springProfileConfig.getRootDir(), json.getString("filePath"));
        }
        dao.delFile(fileId);
    }

    @Transactional
    public JSONObject uploadFile(MultipartFile file,String tableName, String tableColumn, String busiId, String attachmentType) throws IOException {
        // Both are required because they link the file to its owning row.
        if(StrUtil.isBlank(tableName)) throw new RuntimeException("tableName参数不能为空");
        if(StrUtil.isBlank(busiId)) throw new RuntimeException("busiId参数不能为空");
        String fileName = file.getOriginalFilename();
        //文件类型为扩展名，预览按扩展名选择
        String fileType = FileHandle.getFileSuffix(fileName);
        JSONObject fj = new JSONObject();
        fj.put("busiId",busiId);
        // Table and column names are kept lower-cased and trimmed; delFile later uses these stored
        // values to build its update.
        fj.put("tableName",tableName.toLowerCase().trim());
        if(StrUtil.isNotBlank(tableColumn))fj.put("tableColumn",tableColumn.toLowerCase().trim());
        fj.put("uploadUser", UserThreadLocalUtils.getUserName());
        fj.put("uploadTime",new Date());
        fj.put("attachmentType",attachmentType);
        fj.put("createTime",new Date());
        fj.put("fileName",fileName);
        //spring.upload.storage：database 存入数据库，其他值存入磁盘
        String storage = springProfileConfig.getStorage();
        if("database".equalsIgnoreCase(storage)) {
            // saveFile stores the bytes and returns the new id, and updateJSON then writes the
            // metadata onto the row with that id.
            fj.put("id",dao.saveFile(file.getBytes(), fileName, fileType));
            dao.updateJSON(fj,"autocode_file");
        } else {
            // saveToUploadDisk supplies the fileId and filePath, and the record is created fresh
            // with storage and fileType.
            JSONObject disk = FileHandle.saveToUploadDisk(springProfileConfig.getRootDir(), file);
            fj.put("id",disk.getString("fileId"));
            fj.put("filePath",disk.getString("filePath"));
            fj.put("storage",storage);
            fj.put("fileType",fileType);
            dao.createJSON(fj,"autocode_file");
        }
        return fj;
    }

    @Transactional
    public JSONObject updateUploadFile(MultipartFile file, String fileId) throws IOException{
        String fileName = file.getOriginalFilename();
        String fileType = FileHandle.getFileSuffix(fileName);
        JSONObject fj = new JSONObject();
        JSONObject old = dao.queryJSON("select storage,file_path from autocode_file where id=?", fileId);
        if("database".equalsIgnoreCase(old.getString("storage"))) {
            dao.updateFile(file.getBytes(), fileName, fileType, fileId);
        } else {
            // The old disk file is deleted before the new one is saved, and the new path replaces
            // the old one in the record.
            FileHandle.deleteFromDisk(springProfileConfig.getRootDir(), old.getString("filePath"));
            fj.put("filePath",FileHandle.saveToUploadDisk(springProfileConfig.getRootDir(), file).getString("filePath"));
            fj.put("fileType",fileType);
        }

        fj.put("uploadUser", UserThreadLocalUtils.getUserName());
        fj.put("uploadTime",new Date());
        fj.put("id",fileId);
        fj.put("fileName",fileName);
        // Only the fields put into fj are written, and id selects the row.
        dao.updateJSON(fj,"autocode_file");
        return fj;
    }
}
