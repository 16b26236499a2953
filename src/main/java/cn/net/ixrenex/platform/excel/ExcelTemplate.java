/*
 * Contract for per-template handlers: importExcel stores rows already parsed against a template,
 * and exportExcel returns the rows and the file name for a download.
 */
package cn.net.ixrenex.platform.excel;

import cn.net.ixrenex.platform.excel.vo.ExcelFile;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

public interface ExcelTemplate {

    /**
     * 将Excel导入的模板脚本接口，不同的模板规定了Excel文件导入后的处理逻辑。
     * @param param 导入时的参数
     */
    void importExcel(JSONObject template,JSONArray data,JSONObject param);

    /**
     * 将Excel导出的模板脚本接口，不同的模板规定了如何获取要导出的数据
     * @param param 导出时的参数
     */
    ExcelFile exportExcel(JSONObject param);
}
