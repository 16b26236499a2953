/*
 * Tests attachments of one row, d1 in table t_doc, uploaded, downloaded, previewed and deleted.
 * The three upload modes are tried: writing the file id into a column, replacing an existing file
 * by id, or adding several attachments at once. Before each test, row clears t_doc's file records
 * and resets the row. One test switches the shared SpringProfileConfig bean to disk storage and
 * sets it back in a finally block. Other tests cover temporary files and checks on arguments and
 * paths.
 */
package cn.net.ixrenex.platform.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.net.ixrenex.platform.Api;
import cn.net.ixrenex.platform.config.SpringProfileConfig;
import cn.net.ixrenex.platform.file.service.FileHandle;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Attachments uploaded in the three modes, in the database or on disk, downloaded, previewed and deleted. */
class FileTest extends Api {
    /**
     * A PDF header line followed by text; the preview and download tests use it as a PDF.
     */
    private static final byte[] PDF = "%PDF-1.4 test".getBytes(StandardCharsets.US_ASCII);
    /**
     * Chinese text encoded as GBK, used to check that preview decodes it into readable text.
     */
    private static final byte[] GBK = "你好，世界。这是一段用于检测编码的中文文字。".getBytes(Charset.forName("GBK"));
    @Autowired
    private SpringProfileConfig springProfileConfig;

    @BeforeEach
    void row() {
        dao.executeUpdate("delete from autocode_file where table_name='t_doc'");
        dao.execute("create table if not exists t_doc(id varchar(36) primary key, attachment varchar(36))");
        // replace into deletes and reinserts d1, so its attachment column is empty again before
        // every test.
        dao.executeUpdate("replace into t_doc(id) values('d1')");
    }

    private JSONObject uploaded(String query, String name, byte[]... contents) {
        // Every upload targets row d1 of t_doc; query adds the mode parameters, and contents holds
        // one byte array per uploaded file.
        return JSON.parseObject(upload("/autocode/fileProvider/upLoad?tableName=t_doc&busiId=d1" + query, name, contents));
    }

    private byte[] get(String path) throws Exception {
        return download(path, new JSONObject());
    }

    @Test
    void uploadModesAndDownload() throws Exception {
        String column = uploaded("&tableColumn=attachment", "a.pdf", PDF).getJSONObject("data").getString("id");
        assertEquals(column, dao.queryValue("select attachment from t_doc where id='d1'", String.class));
        assertEquals("pdf", dao.queryValue("select file_type from autocode_file where id=?", String.class, column));
        // A second upload to the same column replaces the first, and the earlier file record is
        // gone.
        String replaced = uploaded("&tableColumn=attachment", "b.pdf", PDF).getJSONObject("data").getString("id");
        assertEquals(0, dao.queryValue("select count(*) from autocode_file where id=?", Integer.class, column));
        // Uploading with fileId overwrites that record in place: the id stays and the name becomes
        // c.txt.
        uploaded("&fileId=" + replaced, "c.txt", GBK);
        assertEquals("c.txt", dao.queryValue("select file_name from autocode_file where id=?", String.class, replaced));
        // Without column or fileId, each file becomes its own attachment, so two files return two
        // records.
        JSONArray attachments = uploaded("", "d.txt", GBK, GBK).getJSONArray("data");
        assertEquals(2, attachments.size());
        String id = attachments.getJSONObject(0).getString("id");
        assertArrayEquals(GBK, get("/autocode/fileProvider/downLoad/" + id));
        assertTrue(send("/autocode/fileProvider/filePreview/" + id, null, null).body().contains("你好，世界"));
        // The replaced record now holds GBK text, and its preview shows that text instead of the
        // PDF.
        assertTrue(send("/autocode/fileProvider/filePreview/" + replaced, null, null).body().contains("你好，世界"));
        post("/autocode/fileProvider/deleteFile/" + id, "{}");
        post("/autocode/fileProvider/batchDeleteFile", List.of(attachments.getJSONObject(1).getString("id"), replaced));
        assertEquals(0, dao.queryValue("select count(*) from autocode_file where id in (?)", Integer.class,
                List.of(id, attachments.getJSONObject(1).getString("id"), replaced)));
    }

    @Test
    void pdfPreviewUsesTheSharedViewer() throws Exception {
        String id = uploaded("", "a.pdf", PDF).getJSONArray("data").getJSONObject(0).getString("id");
        String page = send("/autocode/fileProvider/filePreview/" + id, null, null).body();
        assertTrue(page.contains("/links/pdf/pdf.min.js") && page.contains("/autocode/fileProvider/downLoad/" + id));
        assertEquals(200, send("/links/pdf/pdf.min.js", null, null).statusCode());
        assertEquals(200, send("/js/HttpApi.js", null, null).statusCode());
    }

    @Test
    void diskStorage() throws Exception {
        // The bean is shared by every test in the context, so the finally block must restore
        // database storage or later tests would write to disk.
        springProfileConfig.setStorage("disk");
        try {
            JSONObject file = uploaded("", "a.pdf", PDF).getJSONArray("data").getJSONObject(0);
            // Disk files are stored under /upload/, and the record's storage column says disk.
            assertTrue(file.getString("filePath").startsWith("/upload/"));
            assertEquals("disk", dao.queryValue("select storage from autocode_file where id=?", String.class, file.getString("id")));
            assertArrayEquals(PDF, get("/autocode/fileProvider/downLoad/" + file.getString("id")));
            post("/autocode/fileProvider/deleteFile/" + file.getString("id"), "{}");
            // Deleting the record also removes the file from disk under the root directory.
            assertTrue(!FileHandle.checkExists(springProfileConfig.getRootDir(), file.getString("filePath")));
        } finally {
            springProfileConfig.setStorage("database");
        }
    }

    @Test
    void temporaryFiles() throws Exception {
        // Temporary uploads return a unique file name for reading and a path for deleting, and
        // make no attachment record.
        JSONObject temp = JSON.parseObject(upload("/autocode/fileProvider/tempFile", "t.png", PDF)).getJSONObject("data");
        assertArrayEquals(PDF, get("/autocode/fileProvider/tempImage/" + temp.getString("uniqueFilename")));
        post("/autocode/fileProvider/delTempFile", JSONObject.of("filePath", temp.getString("filePath")));
        assertTrue(!FileHandle.checkExists(springProfileConfig.getRootDir(), temp.getString("filePath")));
    }

    @Test
    void uploadArgumentsAndPathsAreChecked() {
        assertEquals("busiId、tableName两个参数不能为空！", JSON.parseObject(upload("/autocode/fileProvider/upLoad?tableName=t_doc", "a", PDF)).getString("msg"));
        // A column name carrying a semicolon is rejected before any SQL uses it.
        assertEquals("tableName、tableColumn参数不合法！", uploaded("&tableColumn=a;drop", "a", PDF).getString("msg"));
        // Column mode accepts exactly one file, so two files are refused.
        assertEquals("只能选择一个附件！", uploaded("&tableColumn=attachment", "a", PDF, PDF).getString("msg"));
        // A path that climbs above the root directory makes readFile throw instead of reading.
        assertThrows(IllegalArgumentException.class, () -> FileHandle.readFile(springProfileConfig.getRootDir(), "/../../etc/passwd"));
    }
}
