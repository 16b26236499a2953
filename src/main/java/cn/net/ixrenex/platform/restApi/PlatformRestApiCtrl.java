/*
 * Creates and edits REST API access records and exports one record's credentials as a spreadsheet.
 * When no id is given, addRecord rejects a second record for the same app name and API code. It
 * then generates key material according to the API's encryption setting, picks a random
 * 32-character app key that is unused under that API code, and inserts the record. When an id is
 * given, it removes the credential fields from the request before updating. downLoadAuth loads a
 * record by id and writes it into the "apiAuth" Excel template.
 */
package cn.net.ixrenex.platform.restApi;

import cn.hutool.core.util.RandomUtil;
import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.core.utils.AESUtils;
import cn.net.ixrenex.core.utils.RSAUtils;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.IdWorker;
import cn.net.ixrenex.files.excel.ExcelTools;
import cn.net.ixrenex.platform.excel.service.ExcelServ;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.time.LocalDateTime;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/platform/restApi")
public class PlatformRestApiCtrl {

    private final Dao dao;
    private final ExcelServ excelServ;

    public PlatformRestApiCtrl(Dao dao, ExcelServ excelServ) {
        this.dao = dao;
        this.excelServ = excelServ;
    }

    @RequestMapping("addRecord")
    public ResultT addRecord(@RequestBody JSONObject param) {
        String id = param.getString("id");
        // A missing or blank id selects the create branch; any other id is treated as an edit of
        // an existing record.
        if (id == null || id.isBlank()) {
            String appName = param.getString("appName");
            // The count covers the app name together with the API code, so the same app name may
            // be registered once under each different API.
            int appNum = dao.queryValue("select count(*) from sys_rest_api_record where app_name = ? and api_code=?", Integer.class, appName, param.getString("apiCode"));
            if (appNum > 0) {
                return ResultT.fail("应用【" + appName + "】已存在，禁止重复添加！");
            }
            // The encryption type comes from the sys_rest_api row whose code matches the request's
            // apiCode.
            JSONObject api = dao.queryJSON("select * from sys_rest_api where code=?", param.getString("apiCode"));
            String encryption = api.getString("encryption");
            // For RSA, the public key is stored as appSecret and the private key as privateKey.
            // For AES, one generated key becomes appSecret. Any other value leaves both fields
            // unset.
            if ("RSA".equals(encryption)) {
                KeyPair keyPair = RSAUtils.generateKeyPair();
                String publicKey = RSAUtils.getPublicKeyBase64(keyPair);
                String privateKey = RSAUtils.getPrivateKeyBase64(keyPair);
                param.put("appSecret", publicKey);
                param.put("privateKey", privateKey);
            } else if ("AES".equals(encryption)) {
                String publicKey = AESUtils.generateAES128Key();
                param.put("appSecret", publicKey);
            }
            String appKey;
            int num;
            // Random 32-character strings are drawn until none matches an existing app key under
            // this API code, so uniqueness is checked per API code only.
            do {
                appKey = RandomUtil.randomString(32);
                num = dao.queryValue("select count(*) from sys_rest_api_record where app_key = ? and api_code=?", Integer.class, appKey, param.getString("apiCode"));
            } while (num != 0);
            param.put("appKey", appKey);
            // Generated values are written into the request object itself, so the response returns
            // the full inserted record, including its keys.
            param.put("id", IdWorker.ulid());
            param.put("status", "Active");
            param.put("createTime", LocalDateTime.now());
            dao.createJSON(param, "sys_rest_api_record");
        } else {
            // Dropping these fields means the update request carries no app key or secrets, and
            // the returned object omits them as well.
            param.remove("appKey");
            param.remove("appSecret");
            param.remove("privateKey");
            dao.updateJSON(param, "sys_rest_api_record");
        }
        return ResultT.success(param);
    }

    @RequestMapping("/downLoadAuth")
    public ResponseEntity<byte[]> downLoadAuth(@RequestBody JSONObject param) {
        JSONObject template = excelServ.excelTemplate("apiAuth");
        // The template is filled with every row returned for the id, and the file name is taken
        // from the first row.
        JSONArray array = dao.queryJSONArray("select * from sys_rest_api_record where id=?", param.getString("id"));
        byte[] bytes = ExcelTools.writeExcel(template, array);
        String fileName = array.getJSONObject(0).getString("appName") + ".xlsx";
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        // The app-named file name travels in a custom file-name header. The Content-Disposition
        // header always carries the same fixed file name. Both are URL-encoded as UTF-8.
        headers.add("file-name", URLEncoder.encode(fileName, StandardCharsets.UTF_8));
        headers.setContentDispositionFormData("attachment", URLEncoder.encode("授权信息.xlsx", StandardCharsets.UTF_8));
        return new ResponseEntity<>(bytes, headers, HttpStatus.OK);
    }
}
