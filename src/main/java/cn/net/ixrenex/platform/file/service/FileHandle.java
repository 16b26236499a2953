/*
 * Static helpers that read, delete and write files under a root directory chosen by the caller.
 * They return paths relative to that root, so the paths can be stored and later passed to
 * readFile, checkExists or deleteFromDisk. Every relative path or subfolder argument first goes
 * through checkRelativePath, which rejects absolute paths and paths that climb above the root with
 * "..". A new file is named with a ULID plus a suffix and saved in /upload/yyyyMM, /tempFile or a
 * given subfolder. It is described by a JSONObject holding at least filePath and fileId. A temp
 * file can later be moved into the month folder with moveToUploadDisk.
 */
package cn.net.ixrenex.platform.file.service;

import cn.net.ixrenex.dbManager.IdWorker;

import com.alibaba.fastjson2.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.springframework.web.multipart.MultipartFile;

public class FileHandle {

    /**
     * 判断文件是否存在
     * @param rootDir 根目录地址
     * @param path 文件路径
     */
    public static boolean checkExists(String rootDir,String path) {
        checkRelativePath(path);
        // Unlike readFile, no separator is added here, so root "/data" and path "a.txt" test
        // "/dataa.txt". The caller must supply exactly one slash between the two parts.
        String filePath = rootDir + path;
        Path paths = Paths.get(filePath);
        return Files.exists(paths);
    }


    /**
     * 读取文件
     * @param rootDir 根目录地址
     * @param path 文件路径
     */
    public static byte[] readFile(String rootDir,String path) {
        checkRelativePath(path);
        if(rootDir.endsWith("/")) {
            rootDir = rootDir.substring(0,rootDir.length() - 1);
        }
        if(!path.startsWith("/")) {
            path = "/" + path;
        }
        // After the trimming and prefixing above, root "/data/" with path "a/b.txt" reads
        // "/data/a/b.txt".
        String filePath = rootDir + path;
        try {
            return Files.readAllBytes(Paths.get(filePath));
        }catch (IOException e) {
            // A missing file and an unreadable file both give this same message, and the original
            // IOException is not attached.
            throw new RuntimeException("文件已丢失");
        }
    }

    /**
     * 删除指定路径的文件
     * @param path 文件路径
     * @return 删除成功返回 true，文件不存在返回 false
     * @throws IllegalArgumentException 如果路径不是文件
     */
    public static boolean deleteFromDisk(String rootDir,String path) {
        checkRelativePath(path);
        // 规范路径
        if(rootDir.endsWith("/")) {
            rootDir = rootDir.substring(0,rootDir.length() - 1);
        }
        if(!path.startsWith("/")) {
            path = "/" + path;
        }
        String filePath = rootDir + path;
        Path fileToDelete = Paths.get(filePath);

        // 检查文件是否存在
        if (!Files.exists(fileToDelete)) {
            // A missing file returns false instead of throwing, so deleting twice is harmless.
            return false;
        }

        // 检查是否为常规文件
        if (!Files.isRegularFile(fileToDelete)) {
            // Directories are refused, so this method removes only regular files.
            throw new IllegalArgumentException("路径不是文件：" + filePath);
        }

        try {
            Files.delete(fileToDelete);
            return true;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 保存正式文件
     * @param rootDir 根目录地址
     * @param file  MultipartFile 对象
     * @return 文件路径 和文件ID
     * @throws IOException 如果文件非法或写入失败
     */
    public static JSONObject saveToUploadDisk(String rootDir, MultipartFile file) throws IOException {

        // 按照 yyyyMM 生成文件夹路径
        LocalDate localDate = LocalDate.now();
        // The folder is named after the current month in the default time zone, as six digits:
        // year, then month.
        String yyyyMM = localDate.format(DateTimeFormatter.ofPattern("yyyyMM"));
        if(rootDir.endsWith("/")) {
            rootDir = rootDir.substring(0,rootDir.length() - 1);
        }
        String uploadPath = rootDir + "/upload/" + yyyyMM;

        // 确保目标文件夹存在
        File dir = new File(uploadPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // 获取文件后缀
        String originalFilename = file.getOriginalFilename();
        String fileSuffix = getFileSuffix(originalFilename);

        // 使用 ULID 生成文件名
        String fileId = IdWorker.ulid();
        // When the original name has no extension, fileSuffix is empty and the stored name is the
        // ULID followed by a bare dot.
        String uniqueFilename = fileId + "." + fileSuffix;

        JSONObject fj = new JSONObject();
        // The stored path starts with a slash and is relative to rootDir, which is the form
        // readFile and deleteFromDisk expect.
        fj.put("filePath","/upload/" + yyyyMM + "/" + uniqueFilename);
        fj.put("fileId",fileId);

        // 保存文件
        Path targetPath = Paths.get(uploadPath, uniqueFilename);
        try (InputStream inputStream = file.getInputStream()) {
            // REPLACE_EXISTING would overwrite a file of the same name, but the ULID-based names
            // make such a clash unlikely.
            Files.copy(inputStream, targetPath, StandardCopyOption.REPLACE_EXISTING);
        }

        return fj;
    }

    /**
     *
     * @param rootDir 根目录文件
     * @param source 临时文件地址
     */
    public static String[] moveToUploadDisk(String rootDir, String source) {
        checkRelativePath(source);
        // 按照 yyyyMM 生成文件夹路径
        LocalDate localDate = LocalDate.now();
        String yyyyMM = localDate.format(DateTimeFormatter.ofPattern("yyyyMM"));

        if (rootDir.endsWith("/")) {
            rootDir = rootDir.substring(0, rootDir.length() - 1);
        }
        String uploadPath = rootDir + "/upload/" + yyyyMM;

        // 确保目标文件夹存在
        File dir = new File(uploadPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // 获取源文件路径
        Path sourcePath = Paths.get(rootDir + source);

        // 构造目标路径
        Path targetPath = Paths.get(uploadPath + "/" + sourcePath.getFileName());

        // 移动文件，覆盖目标位置的同名文件
        try {
            // With ATOMIC_MOVE, Files.move ignores the other options. If the atomic move is not
            // possible, for example across file stores, the resulting exception arrives wrapped in
            // a RuntimeException.
            Files.move(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Returns a one-element array holding the new path relative to rootDir.
        return new String[]{"/upload/" + yyyyMM + "/" + sourcePath.getFileName()};
    }

    /**
     * 保存临时文件
     * @param rootDir 根目录地址
     * @param file  MultipartFile 对象
     * @return JSONObject 文件路径和文件ID
     * @throws IOException 如果文件非法或写入失败
     */
    public static JSONObject saveToTempDisk(String rootDir, MultipartFile file) throws IOException {

        if(rootDir.endsWith("/")) {
            rootDir = rootDir.substring(0,rootDir.length() - 1);
        }
        String uploadPath = rootDir + "/tempFile";

        // 确保目标文件夹存在
        File dir = new File(uploadPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // 获取文件后缀
        String originalFilename = file.getOriginalFilename();
        String fileSuffix = getFileSuffix(originalFilename);

        // 使用 ULID 生成文件名
        String fileId = IdWorker.ulid();
        String uniqueFilename = fileId + "." + fileSuffix;

        JSONObject fj = new JSONObject();
        fj.put("filePath","/tempFile/" + uniqueFilename);
        fj.put("fileId",fileId);
        fj.put("fileType",fileSuffix);
        fj.put("fileName",originalFilename);
        // Besides path and id, the temp result carries the suffix, the client's file name and the
        // stored name for later display or moving.
        fj.put("uniqueFilename",uniqueFilename);
        BigDecimal primitiveSize = new BigDecimal(file.getBytes().length);
        BigDecimal divisor = new BigDecimal(1024);
        // The size is in kilobytes, rounded half up to two places: 1536 bytes gives 1.50, and 100
        // bytes gives 0.10.
        BigDecimal fileSize = primitiveSize.divide(divisor,2, RoundingMode.HALF_UP);
        fj.put("fileSize",fileSize);

        // 保存文件
        Path targetPath = Paths.get(uploadPath, uniqueFilename);
        // The content is read a second time through a new stream, after getBytes above has already
        // loaded it all into memory.
        try (InputStream inputStream = file.getInputStream()) {
            Files.copy(inputStream, targetPath, StandardCopyOption.REPLACE_EXISTING);
        }

        return fj;
    }

    /**
     * 保存正式的文件
     * @param rootDir 根目录地址
     * @param file  MultipartFile 对象
     * @param subDir 子文件夹 如： /templates
     * @return JSONObject 文件路径和文件ID
     * @throws IOException 如果文件非法或写入失败
     */
    public static JSONObject saveFile(String rootDir, String subDir, MultipartFile file) throws IOException {

        checkRelativePath(subDir);
        if(rootDir.endsWith("/")) {
            rootDir = rootDir.substring(0,rootDir.length() - 1);
        }
        if(!subDir.startsWith("/")) {
            subDir = "/" + subDir;
        }
        if(subDir.endsWith("/")) {
            subDir = subDir.substring(0,subDir.length() - 1);
        }

        // With root "/data/" and subDir "templates/", the trimming above gives "/data" and
        // "/templates", so savePath is "/data/templates".
        String savePath = rootDir + subDir;

        // 确保目标文件夹存在
        File dir = new File(savePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // 获取文件后缀
        String originalFilename = file.getOriginalFilename();
        String fileSuffix = getFileSuffix(originalFilename);

        // 使用 ULID 生成文件名
        String fileId = IdWorker.ulid();
        String uniqueFilename = fileId + "." + fileSuffix;

        JSONObject fj = new JSONObject();
        fj.put("filePath",subDir + "/" + uniqueFilename);
        fj.put("fileId",fileId);

        // 保存文件
        Path targetPath = Paths.get(savePath, uniqueFilename);
        try (InputStream inputStream = file.getInputStream()) {
            Files.copy(inputStream, targetPath, StandardCopyOption.REPLACE_EXISTING);
        }

        return fj;
    }

    /**
     * 保存正式的文件
     * @param rootDir 根目录地址
     * @param bytes  文件
     * @param fileSuffix 文件后缀
     * @param subDir 子文件夹 如： /templates
     * @return JSONObject 文件路径和文件ID
     * @throws IOException 如果文件非法或写入失败
     */
    public static JSONObject saveFile(String rootDir, String subDir, byte[] bytes, String fileSuffix) throws IOException {

        checkRelativePath(subDir);
        if(rootDir.endsWith("/")) {
            rootDir = rootDir.substring(0,rootDir.length() - 1);
        }
        if(!subDir.startsWith("/")) {
            subDir = "/" + subDir;
        }
        if(subDir.endsWith("/")) {
            subDir = subDir.substring(0,subDir.length() - 1);
        }

        String savePath = rootDir + subDir;

        // 确保目标文件夹存在
        File dir = new File(savePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // 使用 ULID 生成文件名
        String fileId = IdWorker.ulid();
        // The suffix is used exactly as given, without the lowercasing that getFileSuffix applies.
        String uniqueFilename = fileId + "." + fileSuffix;

        JSONObject fj = new JSONObject();
        fj.put("filePath",subDir + "/" + uniqueFilename);
        fj.put("fileId",fileId);

        // 保存文件
        Path targetPath = Paths.get(savePath, uniqueFilename);
        // Files.write with no options creates the file or truncates an existing one.
        Files.write(targetPath,bytes);

        return fj;
    }

    /**
     * 获取文件后缀
     */
    public static String getFileSuffix(String originalFilename) {
        if (originalFilename != null) {
            // Everything up to the last slash or backslash is dropped, so dots in folder names are
            // ignored. "C:\docs\Report.PDF" gives "Report.PDF" and then "pdf", while "a.b/c" gives
            // "".
            int sep = Math.max(originalFilename.lastIndexOf("/"), originalFilename.lastIndexOf("\\"));
            originalFilename = originalFilename.substring(sep + 1);
        }
        if (originalFilename == null || originalFilename.lastIndexOf(".") == -1) {
            return "";
        }
        String suffix = originalFilename.substring(originalFilename.lastIndexOf("."));
        // A trailing dot, as in "name.", leaves "." of length 1 and returns "". A name like
        // ".gitignore" returns "gitignore".
        if(suffix.length() > 1) {
            suffix = suffix.substring(1);
        }else {
            return "";
        }
        return suffix.toLowerCase();
    }

    /**
     * 校验相对路径不超出根目录
     */
    private static void checkRelativePath(String path) {
        String rel = path;
        // Leading slashes are stripped first, so "/upload/x" is judged as a path relative to the
        // root rather than as an absolute one.
        while (rel.startsWith("/") || rel.startsWith("\\")) {
            rel = rel.substring(1);
        }
        Path p = Paths.get(rel).normalize();
        // normalize collapses "a/../.." to "..", which is rejected, while "a/../b" becomes "b" and
        // is accepted. getRoot catches paths that stay absolute after stripping, such as
        // drive-letter paths on Windows.
        if (p.getRoot() != null || p.startsWith("..")) {
            throw new IllegalArgumentException("非法的文件路径：" + path);
        }
    }

}
