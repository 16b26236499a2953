/*
 * Receives uploaded Excel files and export requests keyed by a template code, and sends each one
 * either to a registered ExcelTemplate bean or to the generic ExcelServ logic. On import, the
 * workbook is read into a JSON array and the template rules are resolved against it. The rows are
 * then parsed and stored through the bean's importExcel or through excelServ.dataSave. Export
 * works only for codes that have a registered bean, which supplies the rows and the file name. The
 * code-to-bean map is filled once, when the application reports ready, so requests that arrive
 * earlier see no beans.
 */
package cn.net.ixrenex.platform.excel;

import cn.hutool.core.util.StrUtil;
import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.core.factory.SpringBeanFactory;
import cn.net.ixrenex.files.excel.ExcelTools;
import cn.net.ixrenex.platform.excel.service.ExcelServ;
import cn.net.ixrenex.platform.excel.vo.ExcelFile;
import cn.net.ixrenex.platform.exception.PlatformQueryException;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * Excel处理统一控制器
 */
@Controller
@RequestMapping("autocode/excelProvider")
public class ExcelProviderCtrl implements ApplicationListener<ApplicationReadyEvent> {

    private final ExcelServ excelServ;
    /**
     * Maps each template code to its handler bean. It is written only in onApplicationEvent and
     * read by both endpoints; a code missing here falls back to excelServ.dataSave on import and
     * is refused on export.
     */
    private final Map<String,ExcelTemplate> excelTemplates=new HashMap<>();

    public ExcelProviderCtrl(ExcelServ excelServ) {
        this.excelServ = excelServ;
    }

    @RequestMapping("excelImport")
    @Transactional
    @ResponseBody
    public ResultT excelImport(@RequestParam MultipartFile file, HttpServletRequest request) throws IOException, PlatformQueryException {
        String templateCode=request.getParameter("templateCode");
        if(StrUtil.isBlank(templateCode)){
            return ResultT.fail("templateCode不能为空！");
        }
        // Flattens request parameters for the handler: a single value is stored as a string,
        // several values as the String[] itself, and a name with no values is dropped. For
        // example, a=1&b=2&b=3 gives {a:"1", b:["2","3"]}; templateCode travels along as well.
        Map<String, String[]> paramMap = request.getParameterMap();
        JSONObject param=new JSONObject();
        for(Map.Entry<String,String[]> entry : paramMap.entrySet()){
            String[] values=entry.getValue();
            if(values.length==1){
                param.put(entry.getKey(),values[0]);
            }else if(values.length>1){
                param.put(entry.getKey(), values);
            }
        }

        //解析excel
        JSONArray array= ExcelTools.readExcel(file.getInputStream());
        //根据解析结果，读取模板解析规则
        JSONObject template=excelServ.excelReadTemplate(templateCode,array);
        //根据表头及数据区域解析出数据。
        JSONArray dataArray=excelServ.parseExcelData(template, array);
        //将解析出来的数据，导入到指定表中
        if(excelTemplates.containsKey(templateCode)){
            excelTemplates.get(templateCode).importExcel(template, dataArray,param);
        }else{
            excelServ.dataSave(template, dataArray);
        }
        return ResultT.success();
    }

    @RequestMapping("excelExport")
    @ResponseBody
    public ResponseEntity<byte[]> excelExport(@RequestBody JSONObject param){
        String templateCode=param.getString("templateCode");
        if(StrUtil.isBlank(templateCode)){
            throw new RuntimeException("templateCode不能为空！");
        }

        // The template is resolved before the registry check and is passed to
        // ExcelTools.writeExcel with the rows the handler returns, so the handler chooses the data
        // and the file name while the template drives the layout.
        JSONObject template=excelServ.excelTemplate(templateCode);
        if(excelTemplates.containsKey(templateCode)){
            ExcelFile excelFile=excelTemplates.get(templateCode).exportExcel(param);
            byte[] bytes= ExcelTools.writeExcel(template,excelFile.getDataArray());
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
            // The name is URL-encoded with UTF-8 form encoding, so non-ASCII characters become %XX
            // sequences and spaces become '+'. It is sent both in a custom file-name header and in
            // Content-Disposition.
            headers.add("file-name",URLEncoder.encode(excelFile.getFileName(),StandardCharsets.UTF_8));
            headers.setContentDispositionFormData("attachment",URLEncoder.encode(excelFile.getFileName(),StandardCharsets.UTF_8));
            return new ResponseEntity<>(bytes,headers, HttpStatus.OK);
        }else{
            throw new RuntimeException("templateCode没有定义数据导出脚本！");
        }

    }

    @Override
    public void onApplicationEvent(@NotNull ApplicationReadyEvent event) {
        // Only beans whose runtime class carries ExcelTemplateAnnotation are registered, under its
        // value; all other beans are ignored. Two beans with the same value stop startup with an
        // exception instead of one replacing the other.
        List<ExcelTemplate> beans= SpringBeanFactory.getBeansByType(ExcelTemplate.class);
        for(ExcelTemplate bean:beans){
            ExcelTemplateAnnotation beanAnnotation=bean.getClass().getAnnotation(ExcelTemplateAnnotation.class);
            if(beanAnnotation!=null){
                String templateCode=beanAnnotation.value();
                if(excelTemplates.containsKey(templateCode)){
                    //出现excel处理逻辑重复
                    throw new RuntimeException("系统中存在多个Excel导入导出模板【"+templateCode+"】的处理脚本！");
                }else{
                    excelTemplates.put(templateCode,bean);
                }
            }
        }
    }
}
