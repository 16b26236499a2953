/*
 * Handles HTTP endpoints under autocode/fileProvider that store uploaded files against a business
 * record, send stored bytes back, and build in-browser preview pages. An upload request is turned
 * into a flat parameter object and validated, then handed to FileServ, which returns the saved
 * file's row as JSON. In column mode, the new file id is also written into the business table. The
 * id-based read paths look up the file's row in autocode_file and take the bytes either from the
 * database store (storage equal to "database", through storageId) or from disk under the
 * configured root directory (through filePath). The preview endpoints pick one of the HTML
 * templates at the bottom by file type, fill the {fileId} and {contentUrl} tokens by plain string
 * replacement, and render the result as a Thymeleaf view; the rendered pages then call back into
 * downLoad, downLoadPdf, previewContent or previewContentPdf for the bytes.
 */
package cn.net.ixrenex.platform.file;

import cn.hutool.core.util.StrUtil;
import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.SqlWrapperBuilder;
import cn.net.ixrenex.platform.config.SpringProfileConfig;
import cn.net.ixrenex.platform.file.service.FileHandle;
import cn.net.ixrenex.platform.file.service.FileServ;
import cn.net.ixrenex.platform.viewEngine.AutoCodeThymeleaf;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.tika.detect.AutoDetectReader;
import org.apache.tika.exception.TikaException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

@Controller
@RequestMapping("autocode/fileProvider")
public class FileProviderCtrl {

    /**
     * Runs the autocode_file lookups and the business-table reads and updates, and reads the bytes
     * of files kept in the database store.
     */
    private final Dao dao;
    /**
     * Does the actual saving, replacing and deleting of attachments; upLoad and both delete
     * endpoints delegate to it.
     */
    private final FileServ fileServ;
    /**
     * Supplies the root directory against which every disk path passed to FileHandle is resolved.
     */
    private final SpringProfileConfig springProfileConfig;


    /**
     * Constructor injection; the three collaborators are set once and kept in final fields.
     */
    public FileProviderCtrl(Dao dao, FileServ fileServ, SpringProfileConfig springProfileConfig) {
        this.dao = dao;
        this.fileServ = fileServ;
        this.springProfileConfig = springProfileConfig;
    }


    /**
     * Picks one of three modes, in this order. A non-blank tableColumn stores one file and writes
     * its id into that column of the business row. Otherwise, a non-blank fileId replaces the
     * content of an existing file record. Otherwise, each uploaded file is added as a separate
     * attachment of the record. Each validation failure returns ResultT.fail with a message
     * instead of throwing. Example: tableName=t_a, busiId=42 and two files with no tableColumn or
     * fileId takes the third mode and returns a JSON array of two file objects.
     */
    @RequestMapping("upLoad")
    @Transactional
    @ResponseBody
    public ResultT upLoad(@RequestParam MultipartFile[] file, HttpServletRequest request) throws IOException {
        // Copies the request parameters into a JSONObject so later lookups can use getString. A
        // parameter sent once becomes a String and one sent several times keeps its String array,
        // so tag=a&tag=b gives tag:["a","b"]. A key whose value array is empty is left out.
        Map<String, String[]> paramMap = request.getParameterMap();
        JSONObject param = new JSONObject();
        for (Map.Entry<String, String[]> entry : paramMap.entrySet()) {
            String[] values = entry.getValue();
            if (values.length == 1) {
                param.put(entry.getKey(), values[0]);
            } else if (values.length > 1) {
                param.put(entry.getKey(), values);
            }
        }

        // Checks only that the keys are present; a key sent with an empty value passes here and is
        // caught by the blank check below.
        if (!param.containsKey("tableName") || !param.containsKey("busiId")) {
            return ResultT.fail("busiId、tableName两个参数不能为空！");
        }

        String busiId = param.getString("busiId");
        String tableName = param.getString("tableName");
        // The literal text "undefined", which a script produces when it turns an unset variable
        // into a string, is treated the same as a missing value.
        if (StrUtil.isBlank(busiId) || StrUtil.isBlank(tableName) || tableName.equals("undefined") || busiId.equals("undefined")) {
            return ResultT.fail("busiId、tableName两个参数不能为空！");
        }
        // Trimming happens after validation, so " 42 " counts as non-blank and is used as "42"
        // from here on.
        busiId = busiId.trim();
        tableName = tableName.trim();

        // This check runs after the parameter checks, so a request that lacks busiId or tableName
        // reports that first even when it has no files.
        if (file == null || file.length == 0) {
            return ResultT.fail("请选择需要上传的文件信息！");
        }
        // Optional; when given, it names the business-table column that holds a single file id.
        String tableColumn = param.getString("tableColumn");
        //表名、字段名直接拼接进SQL，只允许标识符字符
        if (!tableName.matches("[A-Za-z0-9_.]+") || (StrUtil.isNotBlank(tableColumn) && !tableColumn.matches("[A-Za-z0-9_]+"))) {
            return ResultT.fail("tableName、tableColumn参数不合法！");
        }
        // A column can hold only one file id, so column mode refuses more than one file.
        if (StrUtil.isNotBlank(tableColumn) && file.length > 1) {
            return ResultT.fail("只能选择一个附件！");
        }
        // A fileId selects re-upload mode, which also takes exactly one file. All these checks run
        // before any database or file write, so a refused request changes nothing.
        String fileId = param.getString("fileId");
        if (StrUtil.isNotBlank(fileId) && file.length > 1) {
            return ResultT.fail("重新上传只能选择一个附件！");
        }

        if (StrUtil.isNotBlank(tableColumn)) { //标准附件字段上传，类似blob
            SqlWrapperBuilder swb = new SqlWrapperBuilder(tableName);
            swb.selectColumn(tableColumn);
            swb.eq("id", param.getString("busiId"));
            // Builds a select of the column filtered by id equal to busiId and passes the
            // builder's SQL and bound parameters to queryValue. The result is the id of the file
            // already attached, or blank when there is none.
            String oldFileId = dao.queryValue(swb.sqlWrapper().getSql(), String.class, swb.sqlWrapper().getParams().toArray());
            if (StrUtil.isNotBlank(oldFileId)) { //如果有旧文件，先删除旧文件
                // The old file is deleted first and the column is set to null right away, so when
                // uploadFile runs the row no longer points at the removed file.
                fileServ.delFile(oldFileId);
                dao.executeUpdate("update " + tableName + " set " + tableColumn + "=? where id=?", null, busiId);
            }
            //保存文件，并更新文件信息到主表fileId字段
            JSONObject fj = fileServ.uploadFile(file[0], tableName, tableColumn, busiId, param.getString("attachmentType"));
            // Writes the new file's id, taken from the returned JSON, into the column of row
            // busiId; the response carries the full file object, not just the id.
            dao.executeUpdate("update " + tableName + " set " + tableColumn + "=? where id=?", new Object[]{fj.getString("id"), busiId});
            return ResultT.success(fj);
        } else if (StrUtil.isNotBlank(fileId)) { //重新上传
            // Replaces the bytes of the existing record fileId. tableName and busiId were still
            // required and validated, but this mode does not pass them on.
            JSONObject fj = fileServ.updateUploadFile(file[0], fileId);
            return ResultT.success(fj);
        } else { //附件表上传，类似弹框附件上传
            JSONArray fileAttr = new JSONArray();
            // Each file is saved on its own with the same tableName, busiId and attachmentType
            // (tableColumn is blank here), and the results are collected in upload order.
            for (MultipartFile f : file) {
                JSONObject fj = fileServ.uploadFile(f, tableName, tableColumn, busiId, param.getString("attachmentType"));
                fileAttr.add(fj);
            }
            return ResultT.success(fileAttr);
        }
    }

    /**
     * Stores a file in a temporary area under the root directory without creating any
     * autocode_file row. The JSON from FileHandle.saveToTempDisk is returned with name, status and
     * isTemp added so the client can list it as a pending upload.
     */
    @RequestMapping("tempFile")
    @ResponseBody
    public ResultT tempFile(@RequestParam MultipartFile file) throws IOException {
        JSONObject rs = FileHandle.saveToTempDisk(springProfileConfig.getRootDir(), file);
        // name is the client's original file name, which need not match the name used on disk.
        rs.put("name", file.getOriginalFilename());
        rs.put("status", "success");
        rs.put("isTemp", true);
        return ResultT.success(rs);
    }

    /**
     * Removes the file given as filePath in the JSON body, resolved under the root directory; no
     * database row is touched.
     */
    @RequestMapping("delTempFile")
    @ResponseBody
    public ResultT delTempFile(@RequestBody JSONObject param) {
        String filePath = param.getString("filePath");
        FileHandle.deleteFromDisk(springProfileConfig.getRootDir(), filePath);
        return ResultT.success();
    }

    /**
     * Returns the stored bytes as application/octet-stream with an attachment disposition. An
     * unknown id throws a RuntimeException, and Spring's error handling produces the response.
     */
    @RequestMapping("downLoad/{fileId}")
    @ResponseBody
    public ResponseEntity<byte[]> downLoad(@PathVariable String fileId) {
        // One select * row supplies storage, storageId, filePath and fileName.
        JSONObject file = dao.queryJSON("select * from autocode_file where id=?", fileId);
        if (file == null || file.isEmpty()) {
            throw new RuntimeException("文件不存在！");
        }
        byte[] bytes;
        String storage = file.getString("storage");
        // Only the exact value "database" reads from the database store; any other value,
        // including null, reads filePath from disk.
        if ("database".equals(storage)) {
            String storageId = file.getString("storageId");
            // readStoreFile resolves the storageId kept in the row into the file's bytes.
            bytes = dao.readStoreFile(storageId);
        } else {
            String path = file.getString("filePath");
            bytes = FileHandle.readFile(springProfileConfig.getRootDir(), path);
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        // The name is URL-encoded as UTF-8 so a non-ASCII name fits in a header: a space becomes +
        // and each Chinese character becomes three %XX groups. The custom file-name header carries
        // the same encoded value as the disposition.
        headers.add("file-name", URLEncoder.encode(file.getString("fileName"), StandardCharsets.UTF_8));
        headers.setContentDispositionFormData("attachment", URLEncoder.encode(file.getString("fileName"), StandardCharsets.UTF_8));
        return new ResponseEntity<>(bytes, headers, HttpStatus.OK);
    }

    /**
     * Works like downLoad, but for a disk-stored Word file it serves a PDF with the same base path
     * when one exists and renames the download to match; otherwise the original bytes are sent.
     * Files in the database store are always sent as stored.
     */
    @RequestMapping("downLoadPdf/{fileId}")
    @ResponseBody
    public ResponseEntity<byte[]> downLoadPdf(@PathVariable String fileId) {
        JSONObject file = dao.queryJSON("select * from autocode_file where id=?", fileId);
        if (file == null || file.isEmpty()) {
            throw new RuntimeException("文件不存在！");
        }
        String fileName = file.getString("fileName");
        String path = file.getString("filePath");
        String fileType = file.getString("fileType");
        byte[] bytes;
        String storage = file.getString("storage");
        // The storage check comes first, so a database-stored doc or docx never looks for a
        // converted copy on disk.
        if ("database".equals(storage)) {
            String storageId = file.getString("storageId");
            bytes = dao.readStoreFile(storageId);
        } else if ("doc".equalsIgnoreCase(fileType)) {
            // String.replace changes every occurrence, so /a/r.doc becomes /a/r.pdf and the name
            // r.doc becomes r.pdf. The file name is only changed when checkExists confirms the
            // converted file.
            String convertPath = path.replace(".doc", ".pdf");
            if (FileHandle.checkExists(springProfileConfig.getRootDir(), convertPath)) {
                fileName = fileName.replace(".doc", ".pdf");
                bytes = FileHandle.readFile(springProfileConfig.getRootDir(), convertPath);
            } else {
                bytes = FileHandle.readFile(springProfileConfig.getRootDir(), path);
            }
        } else if ("docx".equalsIgnoreCase(fileType)) {
            // The whole ".docx" is replaced; replacing only ".doc" would turn r.docx into r.pdfx.
            String convertPath = path.replace(".docx", ".pdf");
            if (FileHandle.checkExists(springProfileConfig.getRootDir(), convertPath)) {
                fileName = fileName.replace(".docx", ".pdf");
                bytes = FileHandle.readFile(springProfileConfig.getRootDir(), convertPath);
            } else {
                bytes = FileHandle.readFile(springProfileConfig.getRootDir(), path);
            }
        } else {
            // Every other type is read from disk as stored.
            bytes = FileHandle.readFile(springProfileConfig.getRootDir(), path);
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        headers.add("file-name", URLEncoder.encode(fileName, StandardCharsets.UTF_8));
        headers.setContentDispositionFormData("attachment", URLEncoder.encode(fileName, StandardCharsets.UTF_8));
        return new ResponseEntity<>(bytes, headers, HttpStatus.OK);
    }

    /**
     * Deletion is left entirely to FileServ.delFile, run inside a transaction.
     */
    @RequestMapping("deleteFile/{fileId}")
    @Transactional
    @ResponseBody
    public ResultT deleteFile(@PathVariable String fileId) {
        fileServ.delFile(fileId);
        return ResultT.success();
    }

    /**
     * Expects a JSON array of ids. They are deleted one by one, in array order, within one
     * transaction; an empty array succeeds without deleting anything.
     */
    @RequestMapping("batchDeleteFile")
    @Transactional
    @ResponseBody
    public ResultT batchDeleteFile(@RequestBody JSONArray fileIds) {
        for (int i = 0; i < fileIds.size(); i++) {
            fileServ.delFile(fileIds.getString(i));
        }
        return ResultT.success();
    }

    /**
     * Serves image bytes for img elements. Unlike downLoad, it never throws for a missing record;
     * it returns an empty body with status 200 instead.
     */
    @RequestMapping("image/{fileId}")
    @ResponseBody
    public ResponseEntity<byte[]> image(@PathVariable String fileId) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        // Starts as an empty array so that every path that finds no file still returns a body.
        byte[] bytes = new byte[0];
        // The texts "undefined" and "null", which a page produces from unset script values, skip
        // the query and give the empty body.
        if (fileId != null && !"undefined".equals(fileId) && !"null".equals(fileId)) {
            JSONObject file = dao.queryJSON("select * from autocode_file where id=?", fileId);
            if (file != null && !file.isEmpty()) {
                String storage = file.getString("storage");
                if ("database".equals(storage)) {
                    String storageId = file.getString("storageId");
                    bytes = dao.readStoreFile(storageId);
                } else {
                    String path = file.getString("filePath");
                    bytes = FileHandle.readFile(springProfileConfig.getRootDir(), path);
                }
            }
        }

        // No Content-Disposition is set, so a browser uses the bytes inline, for example in an img
        // element.
        return new ResponseEntity<>(bytes, headers, HttpStatus.OK);
    }

    //读取临时目录中尚未保存的图片
    @RequestMapping("tempImage/{uniqueFilename}")
    @ResponseBody
    public ResponseEntity<byte[]> tempImage(@PathVariable String uniqueFilename) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        // The name from the URL is joined under /tempFile and resolved against the root directory,
        // with no database lookup.
        String path = "/tempFile/" + uniqueFilename;
        byte[] bytes = FileHandle.readFile(springProfileConfig.getRootDir(), path);
        return new ResponseEntity<>(bytes, headers, HttpStatus.OK);
    }

    /**
     * Builds the desktop preview page. For pdf, Word, Excel and image files the page fetches the
     * bytes in a second request, while a txt file is read now and its text is put into the model.
     */
    @RequestMapping("filePreview/{fileId}")
    public ModelAndView filePreview(@PathVariable String fileId) {
        ModelAndView mav = new ModelAndView();
        // An unknown id throws before any view is built.
        JSONObject att = dao.queryJSON("select * from autocode_file where id=?", fileId);
        if (att == null || att.isEmpty()) {
            throw new RuntimeException("文件不存在！");
        }
        try {
            // Lower-cased so that "PDF" and "Pdf" select the same case.
            String fileType = att.getString("fileType").toLowerCase();
            String fileName = att.getString("fileName");
            String html;
            // fileName fills the th:text title in the templates that have one.
            mav.addObject("fileName", fileName);

            switch (fileType) {
                case "pdf": {
                    // The desktop PDF page draws the file with pdf.js from downLoad, which returns
                    // the stored bytes unchanged.
                    String contentUrl = "/autocode/fileProvider/downLoad/" + fileId;
                    html = PDF.replace("{fileId}", fileId).replace("{contentUrl}", contentUrl);
                    break;
                }
                case "doc":
                case "docx": {
                    // Word pages fetch previewContent, which serves a .docx copy of a .doc file
                    // when one exists on disk, so the in-browser converter gets a .docx where
                    // available.
                    String contentUrl = "/autocode/fileProvider/previewContent/" + fileId;
                    html = WORD.replace("{fileId}", fileId).replace("{contentUrl}", contentUrl);
                    break;
                }
                case "xlsx":
                case "xls":
                    // The Excel template has its content URL written in, so only {fileId} is
                    // filled.
                    html = EXCEL.replace("{fileId}", fileId);
                    break;
                case "png":
                case "jpg":
                case "jpeg":
                    // The image template loads previewContent/{fileId} into its viewer.
                    html = IMAGE.replace("{fileId}", fileId);
                    break;
                case "txt": {
                    // Text is placed in the model instead of being fetched by the page, so storage
                    // is resolved here the same way as in downLoad.
                    String storage = att.getString("storage");
                    byte[] bytes;
                    if ("database".equals(storage)) {
                        String storageId = att.getString("storageId");
                        bytes = dao.readStoreFile(storageId);
                    } else {
                        String path = att.getString("filePath");
                        bytes = FileHandle.readFile(springProfileConfig.getRootDir(), path);
                    }
                    InputStream inputStream = new ByteArrayInputStream(bytes);
                    // Tika's AutoDetectReader guesses the charset from the bytes, so a GBK text is
                    // not decoded as UTF-8. The bytes are then decoded in full with that charset;
                    // the reader is used only for detection.
                    AutoDetectReader reader = new AutoDetectReader(inputStream);
                    Charset charset = reader.getCharset();
                    String content = new String(bytes, charset);
                    // fileData fills the th:text of the TXT template, which writes the text as
                    // escaped HTML.
                    mav.addObject("fileData", content);
                    html = TXT.replace("{fileId}", fileId);
                    break;
                }
                default:
                    // Any other type gets a page saying the file cannot be previewed, with a
                    // download button.
                    html = BUTTON.replace("{fileId}", fileId);
                    break;
            }
            // AutoCodeThymeleaf renders the filled HTML string as a Thymeleaf template. The
            // th:text attributes are resolved against the model at render time, after the {…}
            // tokens were already replaced.
            View view = new AutoCodeThymeleaf(html);
            mav.setView(view);
            return mav;
        } catch (IOException | TikaException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Mobile variant: pdf, doc and docx all use the pdf.js page fed by downLoadPdf, which sends a
     * converted PDF for Word files when one exists. The other types are handled as in filePreview.
     */
    @RequestMapping("filePreviewMobile/{fileId}")
    public ModelAndView filePreviewMobile(@PathVariable String fileId) {
        ModelAndView mav = new ModelAndView();
        JSONObject att = dao.queryJSON("select * from autocode_file where id=?", fileId);
        if (att == null || att.isEmpty()) {
            throw new RuntimeException("文件不存在！");
        }
        try {
            // Same type normalisation and model setup as filePreview; only the Word and PDF
            // routing differs.
            String fileType = att.getString("fileType").toLowerCase();
            String fileName = att.getString("fileName");
            String html;
            mav.addObject("fileName", fileName);

            switch (fileType) {
                case "pdf":
                case "doc":
                case "docx": {
                    String contentUrl = "/autocode/fileProvider/downLoadPdf/" + fileId;
                    html = PDF.replace("{fileId}", fileId).replace("{contentUrl}", contentUrl);
                    break;
                }
                case "xlsx":
                case "xls":
                    html = EXCEL.replace("{fileId}", fileId);
                    break;
                case "png":
                case "jpg":
                case "jpeg":
                    html = IMAGE.replace("{fileId}", fileId);
                    break;
                case "txt": {
                    String storage = att.getString("storage");
                    byte[] bytes;
                    if ("database".equals(storage)) {
                        String storageId = att.getString("storageId");
                        bytes = dao.readStoreFile(storageId);
                    } else {
                        String path = att.getString("filePath");
                        bytes = FileHandle.readFile(springProfileConfig.getRootDir(), path);
                    }
                    InputStream inputStream = new ByteArrayInputStream(bytes);
                    AutoDetectReader reader = new AutoDetectReader(inputStream);
                    Charset charset = reader.getCharset();
                    String content = new String(bytes, charset);
                    mav.addObject("fileData", content);
                    html = TXT.replace("{fileId}", fileId);
                    break;
                }
                default:
                    html = BUTTON.replace("{fileId}", fileId);
                    break;
            }
            View view = new AutoCodeThymeleaf(html);
            mav.setView(view);
            return mav;
        } catch (IOException | TikaException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Variant that shows PDF and Word files through the PREVIEW_PDF page, which embeds the
     * browser's own PDF viewer fed by previewContentPdf. The other types are handled as in
     * filePreview.
     */
    @RequestMapping("filePreviewPdf/{fileId}")
    public ModelAndView filePreviewPdf(@PathVariable String fileId) {
        ModelAndView mav = new ModelAndView();
        JSONObject att = dao.queryJSON("select * from autocode_file where id=?", fileId);
        if (att == null || att.isEmpty()) {
            throw new RuntimeException("文件不存在！");
        }
        try {
            String fileType = att.getString("fileType").toLowerCase();
            String fileName = att.getString("fileName");
            String html;
            mav.addObject("fileName", fileName);

            switch (fileType) {
                case "pdf":
                case "doc":
                case "docx": {
                    // previewContentPdf sends the PDF copy of a Word file inline when one exists
                    // on disk.
                    String contentUrl = "/autocode/fileProvider/previewContentPdf/" + fileId;
                    html = PREVIEW_PDF.replace("{fileId}", fileId).replace("{contentUrl}", contentUrl);
                    break;
                }
                case "xlsx":
                case "xls":
                    html = EXCEL.replace("{fileId}", fileId);
                    break;
                case "png":
                case "jpg":
                case "jpeg":
                    html = IMAGE.replace("{fileId}", fileId);
                    break;
                case "txt": {
                    String storage = att.getString("storage");
                    byte[] bytes;
                    if ("database".equals(storage)) {
                        String storageId = att.getString("storageId");
                        bytes = dao.readStoreFile(storageId);
                    } else {
                        String path = att.getString("filePath");
                        bytes = FileHandle.readFile(springProfileConfig.getRootDir(), path);
                    }
                    InputStream inputStream = new ByteArrayInputStream(bytes);
                    AutoDetectReader reader = new AutoDetectReader(inputStream);
                    Charset charset = reader.getCharset();
                    String content = new String(bytes, charset);
                    mav.addObject("fileData", content);
                    html = TXT.replace("{fileId}", fileId);
                    break;
                }
                default:
                    html = BUTTON.replace("{fileId}", fileId);
                    break;
            }
            View view = new AutoCodeThymeleaf(html);
            mav.setView(view);
            return mav;
        } catch (IOException | TikaException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Writes the file bytes straight to the response with an inline disposition; the Word, Excel
     * and image preview pages use it. For disk-stored files it swaps in a converted copy where one
     * exists (.doc to .docx, .xls to .xlsx) and renames the reported file name to match.
     */
    @RequestMapping("previewContent/{fileId}")
    public void previewContent(@PathVariable String fileId, HttpServletResponse response) throws IOException {
        // An unknown id throws before anything is written to the response.
        JSONObject file = dao.queryJSON("select * from autocode_file where id=?", fileId);
        if (file == null || file.isEmpty()) {
            throw new RuntimeException("文件不存在！");
        }
        String storage = file.getString("storage");
        String fileName = file.getString("fileName");
        byte[] fileBytes;
        if ("database".equals(storage)) {
            String storageId = file.getString("storageId");
            fileBytes = dao.readStoreFile(storageId);
        } else {
            String path = file.getString("filePath");
            String fileType = file.getString("fileType");
            if ("doc".equalsIgnoreCase(fileType)) {
                // Example: /u/r.doc becomes /u/r.docx; if that file exists, its bytes and the name
                // r.docx are used.
                String convertPath = path.replace(".doc", ".docx");
                if (FileHandle.checkExists(springProfileConfig.getRootDir(), convertPath)) {
                    fileName = fileName.replace(".doc", ".docx");
                    fileBytes = FileHandle.readFile(springProfileConfig.getRootDir(), convertPath);
                } else {
                    fileBytes = FileHandle.readFile(springProfileConfig.getRootDir(), path);
                }
            } else if ("xls".equalsIgnoreCase(fileType)) {
                // The same for spreadsheets: /u/r.xls becomes /u/r.xlsx, so the Excel page gets
                // the newer format when a copy is present.
                String convertPath = path.replace(".xls", ".xlsx");
                if (FileHandle.checkExists(springProfileConfig.getRootDir(), convertPath)) {
                    fileName = fileName.replace(".xls", ".xlsx");
                    fileBytes = FileHandle.readFile(springProfileConfig.getRootDir(), convertPath);
                } else {
                    fileBytes = FileHandle.readFile(springProfileConfig.getRootDir(), path);
                }
            } else {
                // docx, xlsx, images and all other types are read as stored.
                fileBytes = FileHandle.readFile(springProfileConfig.getRootDir(), path);
            }
        }

        // No content type is set; the client receives the raw bytes.
        ServletOutputStream os = response.getOutputStream();
        // The header is set before any byte is written, because headers added after the response
        // is committed are ignored. The WORD template reads the fileName= part of this header to
        // show its title.
        response.setHeader("content-disposition", "inline;fileName=" + URLEncoder.encode(fileName, StandardCharsets.UTF_8));
        os.write(fileBytes);
        os.flush();
        // Flushing and closing the stream ends the response.
        os.close();
    }

    /**
     * Same as previewContent, with a doc or docx to PDF swap for the PREVIEW_PDF page; an xls file
     * is still swapped to xlsx.
     */
    @RequestMapping("previewContentPdf/{fileId}")
    public void previewContentPdf(@PathVariable String fileId, HttpServletResponse response) throws IOException {
        // Same lookup and not-found rule as previewContent.
        JSONObject file = dao.queryJSON("select * from autocode_file where id=?", fileId);
        if (file == null || file.isEmpty()) {
            throw new RuntimeException("文件不存在！");
        }
        String storage = file.getString("storage");
        String fileName = file.getString("fileName");
        byte[] fileBytes;
        if ("database".equals(storage)) {
            String storageId = file.getString("storageId");
            fileBytes = dao.readStoreFile(storageId);
        } else {
            String path = file.getString("filePath");
            String fileType = file.getString("fileType");
            if ("doc".equalsIgnoreCase(fileType)) {
                // Example: /u/r.doc becomes /u/r.pdf when that file exists, and the reported name
                // becomes r.pdf.
                String convertPath = path.replace(".doc", ".pdf");
                if (FileHandle.checkExists(springProfileConfig.getRootDir(), convertPath)) {
                    fileName = fileName.replace(".doc", ".pdf");
                    fileBytes = FileHandle.readFile(springProfileConfig.getRootDir(), convertPath);
                } else {
                    fileBytes = FileHandle.readFile(springProfileConfig.getRootDir(), path);
                }
            } else if ("docx".equalsIgnoreCase(fileType)) {
                // The whole ".docx" is matched, so r.docx becomes r.pdf.
                String convertPath = path.replace(".docx", ".pdf");
                if (FileHandle.checkExists(springProfileConfig.getRootDir(), convertPath)) {
                    fileName = fileName.replace(".docx", ".pdf");
                    fileBytes = FileHandle.readFile(springProfileConfig.getRootDir(), convertPath);
                } else {
                    fileBytes = FileHandle.readFile(springProfileConfig.getRootDir(), path);
                }
            } else if ("xls".equalsIgnoreCase(fileType)) {
                String convertPath = path.replace(".xls", ".xlsx");
                if (FileHandle.checkExists(springProfileConfig.getRootDir(), convertPath)) {
                    fileName = fileName.replace(".xls", ".xlsx");
                    fileBytes = FileHandle.readFile(springProfileConfig.getRootDir(), convertPath);
                } else {
                    fileBytes = FileHandle.readFile(springProfileConfig.getRootDir(), path);
                }
            } else {
                fileBytes = FileHandle.readFile(springProfileConfig.getRootDir(), path);
            }
        }

        ServletOutputStream os = response.getOutputStream();
        response.setHeader("content-disposition", "inline;fileName=" + URLEncoder.encode(fileName, StandardCharsets.UTF_8));
        os.write(fileBytes);
        os.flush();
        os.close();
    }


    /**
     * Page for the desktop and mobile PDF previews. pdf.js loads {contentUrl} and draws each page
     * into its own canvas at scale 1.0, one after another in a scrolling column; a load or render
     * error replaces the viewer with a red message. The template has no {fileId} token, so only
     * the content URL is filled.
     */
    private static final String PDF = "<!DOCTYPE html>\n" +
            "<html lang=\"zh-CN\">\n" +
            "<head>\n" +
            "    <meta charset=\"UTF-8\">\n" +
            "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
            "    <title th:text=\"${fileName}\"></title>\n" +
            "    <style>\n" +
            "        * {\n" +
            "            margin: 0;\n" +
            "            padding: 0;\n" +
            "            box-sizing: border-box;\n" +
            "        }\n" +
            "\n" +
            "        #pdf-container {\n" +
            "            width: 100%;\n" +
            "            height: 100%;\n" +
            "            margin: 0 auto;\n" +
            "            background-color: #282828;\n" +
            "        }\n" +
            "\n" +
            "        #pdf-viewer {\n" +
            "            width: 100%;\n" +
            "            height: calc(100% - 50px);\n" +
            "            overflow-y: auto; /* 仅垂直滚动 */\n" +
            "            overflow-x: hidden;\n" +
            "            display: flex;\n" +
            "            flex-direction: column;\n" +
            "            align-items: center; /* 页面居中显示 */\n" +
            "            padding: 3px;\n" +
            "        }\n" +
            "        .pdf-page{\n" +
            "            margin-top: 5px;\n" +
            "            max-width:100%;\n" +
            "        }\n" +
            "\n" +
            "    </style>\n" +
            "</head>\n" +
            "<body>\n" +
            "<div id=\"pdf-container\">\n" +
            "    <div id=\"pdf-viewer\"></div>\n" +
            "</div>\n" +
            "\n" +
            "<script src=\"/links/pdf/pdf.min.js\"></script>\n" +
            "<script>\n" +
            "\n" +
            "    pdfjsLib.GlobalWorkerOptions.workerSrc = '/links/pdf/pdf.worker.min.js';\n" +
            "\n" +
            "    // DOM元素\n" +
            "    const pdfViewer = document.getElementById('pdf-viewer');\n" +
            "    // 全局变量\n" +
            "    let pdfDoc = null; // PDF文档实例\n" +
            "    let zoomLevel = 1.0; // 缩放级别\n" +
            "    let pageHeights = []; // 存储每页的高度（用于滚动定位）\n" +
            "\n" +
            "    // 加载PDF文件（替换为你的PDF文件路径）\n" +
            "    //const pdfPath = '/autocode/fileProvider/downLoad/01KD3300DVAVNMNZYWMA73S0V9';\n" +
            "    let pdfPath = \"{contentUrl}\";\n" +
            "\n" +
            "    // 初始化PDF预览\n" +
            "    async function initPDFViewer() {\n" +
            "        try {\n" +
            "            // 加载PDF文档\n" +
            "            pdfDoc = await pdfjsLib.getDocument({ url: pdfPath }).promise;\n" +
            "\n" +
            "            // 渲染所有页面（不分页）\n" +
            "            await renderAllPages();\n" +
            "\n" +
            "        } catch (error) {\n" +
            "            console.error('加载PDF失败:', error);\n" +
            "            pdfViewer.innerHTML = `<div style=\"padding: 20px; color: red;\">加载PDF失败: ${error.message}</div>`;\n" +
            "        }\n" +
            "    }\n" +
            "\n" +
            "    // 渲染所有PDF页面（连续不分页）\n" +
            "    async function renderAllPages() {\n" +
            "        try {\n" +
            "            // 清空预览容器\n" +
            "            pdfViewer.innerHTML = '';\n" +
            "            pageHeights = [];\n" +
            "\n" +
            "            // 遍历所有页面并渲染\n" +
            "            for (let pageNum = 1; pageNum <= pdfDoc.numPages; pageNum++) {\n" +
            "                // 获取指定页\n" +
            "                const page = await pdfDoc.getPage(pageNum);\n" +
            "\n" +
            "                // 创建视图端口\n" +
            "                const viewport = page.getViewport({ scale: zoomLevel });\n" +
            "\n" +
            "                // 创建Canvas元素\n" +
            "                const canvas = document.createElement('canvas');\n" +
            "                canvas.className = 'pdf-page';\n" +
            "                canvas.dataset.pageNum = pageNum; // 标记页码\n" +
            "                const context = canvas.getContext('2d');\n" +
            "                canvas.height = viewport.height;\n" +
            "                canvas.width = viewport.width;\n" +
            "\n" +
            "                // 添加到容器\n" +
            "                pdfViewer.appendChild(canvas);\n" +
            "\n" +
            "                // 存储页面高度（用于滚动计算）\n" +
            "                pageHeights.push(viewport.height + 20); // 包含margin\n" +
            "\n" +
            "                // 渲染PDF页面到canvas\n" +
            "                const renderContext = {\n" +
            "                    canvasContext: context,\n" +
            "                    viewport: viewport\n" +
            "                };\n" +
            "                await page.render(renderContext).promise;\n" +
            "            }\n" +
            "        } catch (error) {\n" +
            "            console.error('渲染PDF页面失败:', error);\n" +
            "            pdfViewer.innerHTML = `<div style=\"padding: 20px; color: red;\">渲染页面失败: ${error.message}</div>`;\n" +
            "        }\n" +
            "    }\n" +
            "\n" +
            "    // 初始化\n" +
            "    window.onload = initPDFViewer;\n" +
            "</script>\n" +
            "</body>\n" +
            "</html>\n";

    /**
     * Word preview page. On load it fetches {contentUrl}, converts the .docx bytes to HTML in the
     * browser with mammoth, and sets the heading from the URL-decoded fileName= part of the
     * Content-Disposition header that previewContent writes. The download button passes {fileId}
     * to HttpApi.downLoadFile.
     */
    private static final String WORD = "<!DOCTYPE html>\n" +
            "<html lang=\"en\" xmlns:th=\"http://www.thymeleaf.org\">\n" +
            "<head>\n" +
            "    <meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\"/>\n" +
            "    <meta content=\"IE=edge\" http-equiv=\"X-UA-Compatible\">\n" +
            "    <meta content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\" name=\"viewport\"/>\n" +
            "    <meta content=\"webkit\" name=\"renderer\">\n" +
            "    <title th:text=\"${fileName}\"></title>\n" +
            "    <script src=\"/links/office/mammoth.browser.min.js\"></script>\n" +
            "    <script src=\"/links/jquery/jquery-3.5.1.min.js\"></script>\n" +
            "    <script src=\"/links/polyfill.min.js\"></script>\n" +
            "    <script src=\"/links/layer/layer.js\"></script>\n" +
            "    <script src=\"/links/axios/axios.min.js\"></script>\n" +
            "    <script src=\"/links/vue/vue.min.js\"></script>\n" +
            "    <script src=\"/links/element-ui/index.js\"></script>\n" +
            "    <script src=\"/js/HttpApi.js\"></script>\n" +
            "    <style>\n" +
            "        * {\n" +
            "            box-sizing: border-box;\n" +
            "            -webkit-box-sizing: border-box;\n" +
            "        }\n" +
            "\n" +
            "        .container {\n" +
            "            margin-left: auto;\n" +
            "            margin-right: auto;\n" +
            "            max-width: 72rem;\n" +
            "        }\n" +
            "\n" +
            "        .preview-shadow {\n" +
            "            box-shadow: 0 40px 20px rgba(0, 0, 0, 0.08);\n" +
            "            margin-bottom: 2rem;\n" +
            "            padding: 2rem 1rem;\n" +
            "            --tw-bg-opacity: 1;\n" +
            "            background-color: rgb(255 255 255 / var(--tw-bg-opacity, 1));\n" +
            "        }\n" +
            "\n" +
            "        .max-w-none {\n" +
            "            max-width: none;\n" +
            "        }\n" +
            "\n" +
            "        img {\n" +
            "            overflow-clip-margin: content-box;\n" +
            "            overflow: clip;\n" +
            "        }\n" +
            "\n" +
            "        img, video {\n" +
            "            max-width: 100%;\n" +
            "            height: auto;\n" +
            "        }\n" +
            "    </style>\n" +
            "\n" +
            "    <script>\n" +
            "        async function loadAndPreviewWordFile() {\n" +
            "            const wordPreview = document.getElementById('wordPreview');\n" +
            "            const documentTitle = document.getElementById('documentTitle');\n" +
            "            let url = \"{contentUrl}\";\n" +
            "            const response = await fetch(url, {\n" +
            "                method: 'GET',\n" +
            "                headers: {\n" +
            "                    'Accept': 'application/vnd.openxmlformats-officedocument.wordprocessingml.document, application/msword'\n" +
            "                }\n" +
            "            });\n" +
            "\n" +
            "            if (!response.ok) {\n" +
            "                throw new Error(`服务器响应错误: ${response.status} ${response.statusText}`);\n" +
            "            }\n" +
            "\n" +
            "            // 2. 将响应转换为ArrayBuffer\n" +
            "            const arrayBuffer = await response.arrayBuffer();\n" +
            "\n" +
            "            // 3. 使用mammoth转换为HTML\n" +
            "            const result = await mammoth.convertToHtml({arrayBuffer: arrayBuffer});\n" +
            "\n" +
            "            // 4. 提取文件名\n" +
            "            const disposition = response.headers.get('Content-Disposition');\n" +
            "            const match = disposition.match(/fileName[^;=\\n]*=((['\"]).*?\\2|[^;\\n]*)/);\n" +
            "\n" +
            "            if (match && match[1]) {\n" +
            "                // 3. 处理可能的引号和编码\n" +
            "                let fileName = match[1].replace(/['\"]/g, ''); // 去除引号\n" +
            "                fileName = decodeURIComponent(fileName);\n" +
            "                documentTitle.textContent = fileName;\n" +
            "            }\n" +
            "\n" +
            "            // 5. 更新预览区域\n" +
            "            wordPreview.innerHTML = result.value;\n" +
            "        }\n" +
            "    </script>\n" +
            "</head>\n" +
            "<body onload=\"loadAndPreviewWordFile()\">\n" +
            "<div class=\"container\">\n" +
            "    <div class=\"preview-shadow\" id=\"previewContainer\">\n" +
            "        <div>\n" +
            "            <h2 id=\"documentTitle\">文档预览</h2>\n" +
            "            <button style=\"color:blue;\" onclick=\"HttpApi.downLoadFile('{fileId}')\">下载源文件</button>\n" +
            "        </div>\n" +
            "        <div class=\"max-w-none\" id=\"wordPreview\"></div>\n" +
            "    </div>\n" +
            "</div>\n" +
            "</body>\n" +
            "</html>\n";

    /**
     * Spreadsheet page: LuckyExcel loads previewContent/{fileId} and a Luckysheet workbook is
     * built in the luckysheet div with editing allowed but adding rows and columns turned off. An
     * empty sheet list shows an alert instead.
     */
    private static final String EXCEL = "<!DOCTYPE html>\n" +
            "<html lang=\"en\" xmlns:th=\"http://www.thymeleaf.org\">\n" +
            "<head>\n" +
            "    <meta charset=\"UTF-8\"/>\n" +
            "    <title th:text=\"${fileName}\"></title>\n" +
            "    <link rel='stylesheet' href='/links/luckysheet/plugins/css/pluginsCss.css'/>\n" +
            "    <link rel='stylesheet' href='/links/luckysheet/plugins/plugins.css'/>\n" +
            "    <link rel='stylesheet' href='/links/luckysheet/css/luckysheet.css'/>\n" +
            "    <link rel='stylesheet' href='/links/luckysheet/assets/iconfont/iconfont.css'/>\n" +
            "    <script src=\"/links/luckysheet/plugins/js/plugin.js\"></script>\n" +
            "    <script src=\"/links/luckysheet/luckysheet.umd.js\"></script>\n" +
            "    <script src=\"/links/luckysheet/luckyexcel.umd.js\"></script>\n" +
            "</head>\n" +
            "\n" +
            "<style>\n" +
            "    * {\n" +
            "        margin: 0;\n" +
            "        padding: 0;\n" +
            "    }\n" +
            "\n" +
            "    html, body {\n" +
            "        height: 100%;\n" +
            "        width: 100%;\n" +
            "    }\n" +
            "\n" +
            "</style>\n" +
            "<body onload=\"loadText()\">\n" +
            "\n" +
            "<div id=\"luckysheet\"\n" +
            "     style=\"margin:0px;padding:0px;position:absolute;width:100%;left: 0px;top: 20px;bottom: 0px;outline: none;\"></div>\n" +
            "\n" +
            "<script>\n" +
            "\n" +
            "    function loadText() {\n" +
            "        let url = \"/autocode/fileProvider/previewContent/{fileId}\";\n" +
            "        var name = 'LIMS需求矩阵.xlsx';\n" +
            "        LuckyExcel.transformExcelToLuckyByUrl(url, name, function (exportJson, luckysheetfile) {\n" +
            "            if (exportJson.sheets == null || exportJson.sheets.length == 0) {\n" +
            "                alert(\"读取excel文件内容失败!\");\n" +
            "                return;\n" +
            "            }\n" +
            "            window.luckysheet.destroy();\n" +
            "            window.luckysheet.create({\n" +
            "                container: 'luckysheet', //luckysheet is the container id\n" +
            "                lang: \"zh\",\n" +
            "                showtoolbarConfig: {\n" +
            "                    image: true,\n" +
            "                    print: true, //关闭打印按钮  启用也不能用 等以后看情况而定\n" +
            "                    exportXlsx: true, //关闭导出按钮  启用也不能用  等以后看情况而定\n" +
            "                },\n" +
            "                allowCopy: true, // 是否允许拷贝\n" +
            "                showtoolbar: true, // 是否显示工具栏\n" +
            "                showinfobar: false, // 是否显示顶部信息栏\n" +
            "                // myFolderUrl: \"/\",//作用：左上角<返回按钮的链接\n" +
            "                showsheetbar: true, // 是否显示底部sheet页按钮\n" +
            "                showstatisticBar: true, // 是否显示底部计数栏\n" +
            "                sheetBottomConfig: true, // sheet页下方的添加行按钮和回到顶部按钮配置\n" +
            "                allowEdit: true, // 是否允许前台编辑\n" +
            "                enableAddRow: false, // 允许增加行\n" +
            "                enableAddCol: false, // 允许增加列\n" +
            "                userInfo: false, // 右上角的用户信息展示样式\n" +
            "                showRowBar: true, // 是否显示行号区域\n" +
            "                showColumnBar: false, // 是否显示列号区域\n" +
            "                sheetFormulaBar: false, // 是否显示公式栏\n" +
            "                enableAddBackTop: true,//返回头部按钮\n" +
            "                forceCalculation: false, //下面是导出插件 默认关闭\n" +
            "                data: exportJson.sheets,\n" +
            "                title: exportJson.info.name,\n" +
            "                userInfo: exportJson.info.name.creator,\n" +
            "            });\n" +
            "        }, 1000);\n" +
            "    }\n" +
            "</script>\n" +
            "</body>\n" +
            "</html>\n";

    /**
     * Image page: the single img is hidden and the script clicks it so the viewer opens it at once
     * on a dark background. {fileId} is used both as the element id and in the src URL.
     */
    private static final String IMAGE = "<!DOCTYPE html>\n" +
            "<html lang=\"en\" xmlns:th=\"http://www.thymeleaf.org\">\n" +
            "<head>\n" +
            "    <meta charset=\"utf-8\" />\n" +
            "    <title>图片预览</title>\n" +
            "    <link rel=\"stylesheet\" href=\"/links/viewer/viewer.min.css\">\n" +
            "    <script src=\"/links/viewer/viewer.min.js\"></script>\n" +
            "    <style>\n" +
            "        body {\n" +
            "            background-color: #404040;\n" +
            "        }\n" +
            "        #image { width: 800px; margin: 0 auto; font-size: 0;}\n" +
            "        #image li {  display: inline-block;width: 50px;height: 50px; margin-left: 1%; padding-top: 1%;}\n" +
            "    </style>\n" +
            "</head>\n" +
            "<body>\n" +
            "<ul id=\"image\">\n" +
            "<li><img id=\"{fileId}\" src=\"/autocode/fileProvider/previewContent/{fileId}\" style=\"display: none\"></li>\n" +
            "</ul>\n" +
            "\n" +
            "<script>\n" +
            "    var viewer = new Viewer(document.getElementById('image'), {\n" +
            "        url: 'src',\n" +
            "        navbar: false,\n" +
            "        button: false,\n" +
            "        backdrop: false,\n" +
            "        loop : true\n" +
            "    });\n" +
            "    document.getElementById(\"{fileId}\").click();\n" +
            "</script>\n" +
            "</body>\n" +
            "</html>\n";

    /**
     * Fallback page for types with no preview: it shows the file name through th:text, lists the
     * supported formats, and has a button that passes {fileId} to HttpApi.downLoadFile.
     */
    private static final String BUTTON = "  <!DOCTYPE html>\n" +
            "    <html lang=\"en\" xmlns:th=\"http://www.thymeleaf.org\">\n" +
            "    \t<head>\n" +
            "    \t\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n" +
            "    \t\t<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n" +
            "    \t\t<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\" />\n" +
            "    \t\t<meta name=\"renderer\" content=\"webkit\">\n" +
            "    \t\t<title th:text=\"${fileName}\"></title>\n" +
            "    \t\t<script src=\"/links/polyfill.min.js\"></script>\n" +
            "            <script src=\"/links/axios/axios.min.js\"></script>\n" +
            "            <script src=\"/links/vue/vue.min.js\"></script>\n" +
            "            <script src=\"/links/element-ui/index.js\"></script>\n" +
            "            <link href=\"/links/element-ui/theme/index.css\" rel=\"stylesheet\"/>\n" +
            "            <script src=\"/js/HttpApi.js\"></script>\n" +
            "    \t\t<style>\n" +
            "    \t\t\thtml,body{\n" +
            "    \t\t\t\twidth: 100%;\n" +
            "    \t\t\t\theight: 100%;\n" +
            "    \t\t\t\tmargin: 0px;\n" +
            "    \t\t\t\tpadding: 0px;\n" +
            "    \t\t\t}\n" +
            "    \t\t</style>\n" +
            "    \t\t</head>\n" +
            "    \t\t<body>\n" +
            "    \t\t    <div style=\"padding:40px 40px 0;\"><label style=\"color:blue;\" th:text=\"${fileName}\"></label> 不支持在线预览</div><br />\n" +
            "    \t\t\t<div style=\"padding:0px 40px;\">目前只支持PDF、Word、Excel、CSV、图片、TXT格式的文件在线预览</div><br />\n" +
            "    \t\t\t<div style=\"padding:0 40px;\"><button type=\"button\" onclick=\"HttpApi.downLoadFile('{fileId}')\">点击下载</button></div>\n" +
            "    \t\t</body>\n" +
            "    </html>\n";


    /**
     * Text page: shows fileName as a title and fileData in a pre-wrap block, so the file's line
     * breaks and spaces are kept while long lines still wrap.
     */
    private static final String TXT = " <!DOCTYPE html>\n" +
            "    <html lang=\"en\" xmlns:th=\"http://www.thymeleaf.org\">\n" +
            "    \t<head>\n" +
            "    \t\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n" +
            "    \t\t<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n" +
            "    \t\t<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\" />\n" +
            "    \t\t<meta name=\"renderer\" content=\"webkit\">\n" +
            "    \t\t<title th:text=\"${fileName}\"></title>\n" +
            "    \t\t<style>\n" +
            "    \t\t    * {\n" +
            "          \t        box-sizing: border-box;\n" +
            "          \t        -webkit-box-sizing: border-box;\n" +
            "                }\n" +
            "\n" +
            "    \t\t\thtml,body{\n" +
            "    \t\t\t\twidth: 100%;\n" +
            "    \t\t\t\theight: 100%;\n" +
            "    \t\t\t\tmargin: 0px;\n" +
            "    \t\t\t\tpadding: 0px;\n" +
            "    \t\t\t}\n" +
            "\n" +
            "                .panel-title {\n" +
            "                    margin-top: 0;\n" +
            "                    margin-bottom: 0;\n" +
            "                    font-size: 16px;\n" +
            "                    background-color: #F5F5F5;\n" +
            "                    padding: 15px;\n" +
            "                }\n" +
            "\n" +
            "                .panel-body {\n" +
            "                    padding: 15px;\n" +
            "                }\n" +
            "\n" +
            "                .divContent {\n" +
            "                    font-size：30px;\n" +
            "                    line-height：30px;\n" +
            "                    padding-bottom: 10px;\n" +
            "                    white-space: pre-wrap;\n" +
            "                    white-space: -moz-pre-wrap;\n" +
            "                    white-space: -pre-wrap;\n" +
            "                    white-space: -o-pre-wrap;\n" +
            "                    word-wrap: break-word;\n" +
            "                }\n" +
            "    \t\t</style>\n" +
            "    \t\t</head>\n" +
            "    \t\t<body>\n" +
            "    \t\t\t<div class=\"panel-title\" th:text=\"${fileName}\"></div>\n" +
            "                <div class=\"panel-body\">\n" +
            "                  <div class=\"divContent\" th:text=\"${fileData}\"></div>\n" +
            "                </div>\n" +
            "    \t\t</body>\n" +
            "    </html>\n";

    /**
     * Page for filePreviewPdf: PDFObject embeds {contentUrl} into the example1 div and passes the
     * open parameters (thumbnail pane, fit-to-height view, toolbar off) to the browser's PDF
     * viewer.
     */
    private static final String PREVIEW_PDF = " <!DOCTYPE html>\n" +
            "    <html lang=\"en\" xmlns:th=\"http://www.thymeleaf.org\">\n" +
            "    \t<head>\n" +
            "    \t\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n" +
            "    \t\t<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n" +
            "    \t\t<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\" />\n" +
            "    \t\t<meta name=\"renderer\" content=\"webkit\">\n" +
            "    \t\t<title th:text=\"${fileName}\"></title>\n" +
            "    \t\t<script src=\"/links/pdf/pdfobject.min.js\"></script>\n" +
            "    \t\t<style>\n" +
            "    \t\t\thtml,body{\n" +
            "    \t\t\t\twidth: 100%;\n" +
            "    \t\t\t\theight: 100%;\n" +
            "    \t\t\t\tmargin: 0px;\n" +
            "    \t\t\t\tpadding: 0px;\n" +
            "    \t\t\t}\n" +
            "    \t\t</style>\n" +
            "    \t\t<script type=\"text/javascript\">\n" +
            "    \t\t\tvar options = {\n" +
            "    \t\t\t  pdfOpenParams: {\n" +
            "    \t\t\t    pagemode: \"thumbs\",\n" +
            "    \t\t\t    toolbar: 0,\n" +
            "    \t\t\t    navpanes: 0,\n" +
            "    \t\t\t    statesbar: 0,\n" +
            "    \t\t\t    view: \"FitV\",\n" +
            "    \t\t\t    scrollbars: \"0\"\n" +
            "    \t\t\t  }\n" +
            "    \t\t\t};\n" +
            "\n" +
            "    \t\t\tfunction showPdf() {\n" +
            "    \t\t\t\tvar url = \"{contentUrl}\";\n" +
            "    \t\t\t\tPDFObject.embed(url, \"#example1\",options);\n" +
            "    \t\t\t}\n" +
            "    \t\t</script>\n" +
            "    \t\t</head>\n" +
            "    \t\t<body onload=\"showPdf()\">\n" +
            "    \t\t\t<div id=\"example1\" style=\"height: 100%;\"></div>\n" +
            "    \t\t</body>\n" +
            "    </html>\n";


}
