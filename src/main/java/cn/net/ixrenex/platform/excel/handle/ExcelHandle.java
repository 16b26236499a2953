/*
 * Converts one spreadsheet cell's value into the form its template field expects, choosing the
 * rule by the field's dataType. Datetime and number values are parsed or checked, and text turns
 * numbers and dates into strings. Email, phone and idcard values are checked with Hutool's
 * Validator, and dict turns a label into a stored code through a preloaded map. Bad input throws a
 * RuntimeException whose message includes the cell's address.
 */
package cn.net.ixrenex.platform.excel.handle;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.Validator;
import cn.hutool.core.util.NumberUtil;

import com.alibaba.fastjson2.JSONObject;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.Map;

public class ExcelHandle {
    /**
     * Takes the cell (value and address), its template field (dataType, format, dictCode) and the
     * dictionaries the caller loaded, keyed by trimmed dict code.
     */
    public static Object valueTransform(JSONObject cell, JSONObject titleCell,Map<String, JSONObject> dictMap) {
        String dataType = titleCell.getString("dataType");
        Object cellValue = cell.get("value");
        // Null returns null for every dataType, so required-value checks are left to the caller.
        if(cellValue==null){
            return null;
        }
        if ("datetime".equals(dataType)) {
            // Strings are parsed with the field's format pattern, and whitespace-only strings give
            // null instead of an error.
            if (cellValue instanceof  String dd) {
                String format = titleCell.getString("format");
                if (!dd.trim().isEmpty()) {
                    return DateUtil.parse(dd.trim(), format);
                }
                return null;
            } else if (cellValue instanceof Date) {
                return cellValue;
            }else{
                throw new RuntimeException(cell.getString("address") + "处的数据格式不正确！");
            }
        } else if ("number".equals(dataType)) {
            if (cellValue instanceof String dd) {
                if (!dd.trim().isEmpty()) {
                    if(NumberUtil.isNumber(dd.trim())) {
                        // The trimmed text is returned rather than a parsed number, so "12.50"
                        // stays "12.50".
                        return dd.trim();
                    }
                    throw new RuntimeException(cell.getString("address") + "处的数据格式不正确！");
                }
                return null;
            } else if (cellValue instanceof Double) {
                return cellValue;
            }else{
                throw new RuntimeException(cell.getString("address") + "处的数据格式不正确！");
            }
        } else if ("text".equals(dataType)) {
            if (cellValue instanceof Double dd) {
                // Whole numbers drop the fraction, so 1001.0 becomes "1001" instead of "1001.0".
                if (dd == Math.floor(dd)) {
                    return String.valueOf(dd.longValue());
                } else {
                    // Other values keep at most seven decimals with no trailing zeros or exponent,
                    // so 2.5 gives "2.5".
                    DecimalFormat df = new DecimalFormat("#.#######");
                    return df.format(dd);
                }
            } else if (cellValue instanceof Date celldate) {
                return DateUtil.format(celldate, "yyyy-MM-dd HH:mm:ss");
            } else {
                return cellValue.toString().trim();
            }

        } else if ("email".equals(dataType)) {
            String email = cellValue.toString().trim();
            if (!Validator.isEmail(email, true)) {
                throw new RuntimeException(cell.getString("address") + "处的邮箱地址无效！");
            }
            return email;
        } else if ("phone".equals(dataType)) {
            String phone;
            // A long numeric phone cell would print as "1.3800138E10" through toString, so
            // longValue is used to get its digits.
            if (cellValue instanceof Double dd) {
                phone = String.valueOf(dd.longValue());
            } else {
                phone = cellValue.toString().trim();
            }
            if (!Validator.isMobile(phone)) {
                throw new RuntimeException(cell.getString("address") + "处的手机号无效！");
            }
            return phone;
        } else if ("idcard".equals(dataType)) {
            String idcard = cellValue.toString().trim();
            if (!Validator.isCitizenId(idcard)) {
                throw new RuntimeException(cell.getString("address") + "处的身份证号码无效！");
            }
            return idcard;
        } else if ("dict".equals(dataType)) {
            String dictLabel = cellValue.toString().trim();
            if(dictLabel.isBlank()){
                return null;
            }
            String dictCode = titleCell.getString("dictCode").trim();
            // Looks the label up in this field's dictionary; the trimmed code is the same key the
            // caller used when filling dictMap.
            String dictValue = dictMap.get(dictCode).getString(dictLabel);
            if (dictValue == null) {
                throw new RuntimeException(dictLabel + "对应的字典值没有在" + dictCode + "中维护！");
            }
            return dictValue;
        } else  {
            return cellValue;
        }
    }
}
