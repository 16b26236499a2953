/*
 * Builds a two-level tree of categories and their applications from ac_category and hands the flat
 * list to TreeUtils.commonTree. Category rows get id "category_<code>" and parentId "0";
 * application rows get id "application_<code>" and parentId "category_<parentCode>", which ties
 * each application to its category node.
 */
package cn.net.ixrenex.platform.customDict.dict;

import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.core.utils.TreeUtils;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.platform.customDict.CustomDict;
import cn.net.ixrenex.platform.customDict.CustomDictAnnotation;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * 自定义字典
 * 功能目录
 */
@CustomDictAnnotation("funcCategory")
@Component("autocode_platform_funcCategory")
public class FuncCategory implements CustomDict {

    private final Dao dictDao;

    public FuncCategory(@Qualifier("dictDao") Dao dictDao){
        this.dictDao = dictDao;
    }

    @Override
    public ResultT query(JSONObject param) {
        JSONArray arrays = new JSONArray();
        JSONArray categorys = dictDao.queryJSONArray("select * from ac_category " +
                "where type='category' order by code" );
        for(int i=0;i<categorys.size();i++){
            JSONObject category = categorys.getJSONObject(i);
            // For example a category with code sys becomes id category_sys, and an application
            // whose parentCode is sys gets parentId category_sys and nests under it.
            category.put("id","category_"+category.getString("code"));
            category.put("parentId","0");
            category.put("value",category.getString("code"));
        }
        arrays.addAll(categorys);
        JSONArray applications = dictDao.queryJSONArray("select * from ac_category " +
                "where type='application' order by code" );
        arrays.addAll(applications);
        int len = applications.size();
        for(int i=0;i<len;i++){
            JSONObject application = applications.getJSONObject(i);
            application.put("id","application_"+application.getString("code"));
            application.put("parentId","category_"+application.getString("parentCode"));
            // Only applications have their label overwritten with their code; categories keep the
            // label returned by their own row.
            application.put("label",application.getString("code"));
            application.put("value",application.getString("code"));
        }
        // The tree input lists categories first, then applications; nesting depends on the
        // id/parentId pairs set above.
        return ResultT.success(TreeUtils.commonTree(arrays));
    }
}
