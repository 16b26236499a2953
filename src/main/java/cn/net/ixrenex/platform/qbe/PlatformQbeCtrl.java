/*
 * Serves HTTP endpoints that maintain data-source definitions in a dictionary database: a
 * two-level tree of categories and applications, the data sources filed under applications, and
 * each source's parameters and result conversions. The tree endpoints read flat rows, give each
 * one an "id" prefixed with its row type and a "parentId" naming its parent's prefixed id, then
 * pass the mixed array to TreeUtils.commonTree. Writes to data sources keep ac_datasource_category
 * in step: add and changeCategory insert any missing category or application row before filing a
 * source, and changeCategory and delete then remove rows left without sources. Every query goes
 * through the one injected dictDao.
 */
package cn.net.ixrenex.platform.qbe;

import cn.hutool.core.util.StrUtil;
import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.core.utils.TreeUtils;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.IdWorker;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/platform/qbe")
public class PlatformQbeCtrl {

    /**
     * Only data access object used here; every endpoint reads and writes through it.
     */
    private final Dao dictDao;

    /**
     * The qualifier picks the bean named "dictDao" when more than one Dao bean exists.
     */
    public PlatformQbeCtrl(@Qualifier("dictDao") Dao dictDao) {
        this.dictDao = dictDao;
    }

    @RequestMapping("funcCategory")
    public ResultT funcCategory(){
        JSONArray arrays = new JSONArray();
        JSONArray categorys = dictDao.queryJSONArray("select * from ac_category where type='category' order by code");
        for (int i = 0; i < categorys.size(); i++) {
            JSONObject category = categorys.getJSONObject(i);
            // Prefixing ids with the row type keeps a category and an application that share a
            // code apart, e.g. code "fin" becomes "category_fin" and "application_fin".
            category.put("id","category_"+category.getString("code"));
            category.put("parentId","0");
            category.put("value",category.getString("code"));
        }
        arrays.addAll(categorys);
        JSONArray applications = dictDao.queryJSONArray("select * from ac_category where type='application' order by code");
        // Applications are added to arrays before their fields are set; JSONArray is a list of
        // references, so the puts in the loop below still reach the tree.
        arrays.addAll(applications);
        int len = applications.size();
        for (int i = 0; i < len; i++) {
            JSONObject application = applications.getJSONObject(i);
            application.put("id","application_"+application.getString("code"));
            // Links each application to its category's prefixed id, so parentCode must equal a
            // category's code or the node has no parent in this array.
            application.put("parentId","category_"+application.getString("parentCode"));
            application.put("label",application.getString("code"));
            application.put("value",application.getString("code"));
        }
        return ResultT.success(TreeUtils.commonTree(arrays));
    }

    @RequestMapping("load")
    public ResultT load(){
        JSONArray arrays = new JSONArray();
        JSONArray categorys = dictDao.queryJSONArray("select * from ac_datasource_category where type='category' order by code");
        for (int i = 0; i < categorys.size(); i++) {
            JSONObject category = categorys.getJSONObject(i);
            category.put("id","category_"+category.getString("code"));
            category.put("parentId","0");
        }
        arrays.addAll(categorys);
        JSONArray applications = dictDao.queryJSONArray("select * from ac_datasource_category where type='application' order by code");
        arrays.addAll(applications);
        int len = applications.size();
        for (int i = 0; i < len; i++) {
            JSONObject application = applications.getJSONObject(i);
            application.put("id","application_"+application.getString("code"));
            application.put("parentId","category_"+application.getString("parentCode"));
            application.put("label",application.getString("code"));
        }
        // Only id, code, label and category_code are loaded, which is enough for a tree node.
        JSONArray pageArrays = dictDao.queryJSONArray("select id,code,label,category_code  from ac_data_source order by category_code,code");
        int len2 = pageArrays.size();
        for (int i = 0; i < len2; i++) {
            JSONObject page = pageArrays.getJSONObject(i);
            // A source's categoryCode holds an application code, as add stores it, so it points at
            // "application_" plus that code.
            page.put("parentId","application_"+page.getString("categoryCode"));
            page.put("type","datasource");
            page.put("isLeaf",true);
            page.put("label",page.getString("code"));
        }
        arrays.addAll(pageArrays);
        return ResultT.success(TreeUtils.commonTree(arrays));
    }

    @RequestMapping("querySqlDetail")
    public ResultT querySqlDetail(@RequestBody JSONObject param){
        // Returns the full data-source row for the id in the body.
        JSONObject data = dictDao.queryJSON("select * from ac_data_source where id=?",param.getString("id"));
        return ResultT.success(data);
    }

    @RequestMapping("add")
    @Transactional("dictTxManager")
    public ResultT add(@RequestBody JSONObject param){
        // A blank id means create; otherwise the fields in the body are written to the existing
        // row.
        if (StrUtil.isBlank( param.getString("id") ) ){
            // categoryCode arrives as a two-element array [category, application], e.g.
            // ["fin","ledger"]; only the application code ends up on the source.
            JSONArray categoryCode = param.getJSONArray("categoryCode");
            String category = categoryCode.getString( 0 );
            String application = categoryCode.getString( 1 );
            int num1 = dictDao.queryValue( "select count(*) from ac_datasource_category where code=? and type='category'", Integer.class,category );
            // When the category row is missing, both rows are inserted; the category copies its
            // label from ac_category, the application gets an empty label and the category code as
            // parent.
            if ( num1==0 ){
                String label = dictDao.queryValue( "select label from ac_category where code=? and type='category'" , String.class,category );
                dictDao.executeUpdate("insert into ac_datasource_category(code,type,label,parent_code) values(?,?,?,?)",category,"category",label,"0" );
                dictDao.executeUpdate("insert into ac_datasource_category(code,type,label,parent_code) values(?,?,?,?)",application,"application","",category );
            }else {
                // The application is looked up by code and type only, whatever its parent.
                int num2 = dictDao.queryValue( "select count(*) from ac_datasource_category where code=? and type='application'", Integer.class,application );
                if ( num2 == 0 ){
                    dictDao.executeUpdate("insert into ac_datasource_category(code,type,label,parent_code) values(?,?,?,?)",application,"application","",category );
                }
            }
            // Codes are compared lower-cased and trimmed within one application, so "Orders " and
            // "orders" clash there but may coexist under different applications.
            int num = dictDao.queryValue("select count(*) from ac_data_source where low_code=? and category_code=?",Integer.class,param.getString("code").toLowerCase().trim(),application);
            if (num > 0){
                return ResultT.fail( param.getString("code")+"已存在，不能重复添加！" );
            }
            // The array is replaced by the application code before saving, so the stored
            // categoryCode is a single value.
            param.put("categoryCode",application);
            // lowCode keeps the normalized code that the duplicate check above matches on.
            param.put("lowCode",param.getString("code").toLowerCase().trim());
            param.put("id", IdWorker.ulid() );
            dictDao.createJSON(param,"ac_data_source");
        }else {
            dictDao.updateJSON(param,"ac_data_source");
        }
        return ResultT.success(param);
    }

    @RequestMapping("changeCategory")
    public ResultT changeCategory(@RequestBody JSONObject param){
        JSONArray categoryCode = param.getJSONArray("categoryCode");
        String category = categoryCode.getString( 0 );
        String application = categoryCode.getString( 1 );
        int num1 = dictDao.queryValue( "select count(*) from ac_datasource_category where code=? and type='category'",  Integer.class,category );
        if ( num1==0 ){
            String label = dictDao.queryValue( "select label from ac_category where code=? and type='category'" , String.class,category );
            dictDao.executeUpdate("insert into ac_datasource_category(code,type,label,parent_code) values(?,?,?,?)",category,"category",label,"0" );
            dictDao.executeUpdate("insert into ac_datasource_category(code,type,label,parent_code) values(?,?,?,?)",application,"application","",category );
        }else {
            int num2 = dictDao.queryValue( "select count(*) from ac_datasource_category where code=? and type='application'", Integer.class,application );
            if ( num2 == 0 ){
                dictDao.executeUpdate("insert into ac_datasource_category(code,type,label,parent_code) values(?,?,?,?)",application,"application","",category );
            }
        }
        dictDao.executeUpdate("update ac_data_source set category_code=? where id=?",application,param.getString("id"));
        // Removes every application row that no source points at any more, including the one the
        // moved source left.
        dictDao.executeUpdate("delete from ac_datasource_category t1 where type='application' and not exists(select 1 from ac_data_source t2 where t1.code=t2.category_code)");
        // Parent codes of the remaining applications are exactly the categories still in use.
        List<String> list = dictDao.queryListValue("select distinct parent_code from ac_datasource_category where type='application'",String.class);
        if ( list.isEmpty() ) {
            // With no application left, every category row is removed as well.
            dictDao.executeUpdate("delete from ac_datasource_category");
        }else {
            // Otherwise categories whose code is not in that list are removed.
            dictDao.executeUpdate("delete from ac_datasource_category t1 where type='category' and code not in (?)",list);
        }
        return ResultT.success();
    }

    @RequestMapping("delete")
    @Transactional("dictTxManager")
    public ResultT delete(@RequestBody JSONObject param){
        // Removes the source, then its parameters and result conversions by datasource_id, then
        // prunes categories exactly as changeCategory does.
        dictDao.executeUpdate("delete from ac_data_source where id=?",param.getString("id"));
        dictDao.executeUpdate("delete from ac_data_source_param where datasource_id=?",param.getString("id"));
        dictDao.executeUpdate("delete from ac_data_source_dc where datasource_id=?",param.getString("id"));
        dictDao.executeUpdate("delete from ac_datasource_category t1 where type='application' and not exists(select 1 from ac_data_source t2 where t1.code=t2.category_code)");
        List<String> list = dictDao.queryListValue("select distinct parent_code from ac_datasource_category where type='application'",String.class);
        if ( list.isEmpty() ) {
            dictDao.executeUpdate("delete from ac_datasource_category");
        }else {
            dictDao.executeUpdate("delete from ac_datasource_category t1 where type='category' and code not in (?)",list);
        }
        return ResultT.success();
    }

    @RequestMapping("saveParam")
    public ResultT saveParam(@RequestBody JSONObject param){
        if (StrUtil.isBlank( param.getString("id") ) ){
            // A new parameter takes its sort number from dictDao.maxSort over the sort_no values
            // of the same data source.
            int sortNo = dictDao.maxSort("select max(sort_no) from ac_data_source_param where datasource_id=?",param.getString("datasourceId"));
            param.put("id", IdWorker.ulid() );
            param.put("sortNo",sortNo);
            // Anything other than exactly "Y", including null or "y", is stored as "N".
            if ("Y".equals( param.getString("isWhere"))){
                param.put("isWhere","Y");
            }else {
                param.put("isWhere","N");
            }
            dictDao.createJSON(param,"ac_data_source_param");
        }else {
            dictDao.updateJSON(param,"ac_data_source_param");
        }
        return ResultT.success(param);
    }

    @RequestMapping("queryParams")
    public ResultT queryParams(@RequestBody JSONObject param){
        // Parameters come back in sort_no order, the order changeParam edits.
        JSONArray array = dictDao.queryJSONArray("select * from ac_data_source_param where datasource_id=? order by sort_no",param.getString("datasourceId"));
        return ResultT.success(array);
    }

    @RequestMapping("delParam")
    public ResultT delParam(@RequestBody JSONObject param){
        dictDao.executeUpdate("delete from ac_data_source_param where id=?",param.getString("id"));
        return ResultT.success();
    }

    @RequestMapping("changeParam/{fieldName}")
    public ResultT changeParam(@PathVariable("fieldName") String fieldName,@RequestBody JSONObject param){
         // Only sortNo and operType are recognized; any other fieldName changes nothing and still
         // returns success.
         if ("sortNo".equals( fieldName) ){
             // getIntValue yields 0 when sortNo is absent, so a missing value sets sort_no to 0.
             dictDao.executeUpdate("update ac_data_source_param set sort_no=? where id=?",param.getIntValue("sortNo"),param.getString("id"));
         }else if ("operType".equals( fieldName )){
             dictDao.executeUpdate("update ac_data_source_param set oper_type=? where id=?",param.getString("operType"),param.getString("id"));
         }
        return ResultT.success();
    }

    @RequestMapping("queryResultConversion")
    public ResultT queryResultConversion(@RequestBody JSONObject param){
        // Conversions are listed by field name; saveResultConversion stores those names
        // lower-cased.
        JSONArray array = dictDao.queryJSONArray("select * from ac_data_source_dc where datasource_id=? order by field_name",param.getString("datasourceId"));
        return ResultT.success(array);
    }

    @RequestMapping("saveResultConversion")
    public ResultT saveResultConversion(@RequestBody JSONObject param){
        // Normalizes the field name before either insert or update, e.g. " UserName " becomes
        // "username".
        String fieldName = param.getString("fieldName").toLowerCase().trim();
        param.put("fieldName",fieldName);
        if (StrUtil.isBlank( param.getString("id") ) ){
            // A blank id creates a new row with a fresh ULID; otherwise the existing row is
            // updated.
            param.put("id", IdWorker.ulid() );
            dictDao.createJSON(param,"ac_data_source_dc");
        }else {
            dictDao.updateJSON(param,"ac_data_source_dc");
        }
        return ResultT.success(param);
    }

    @RequestMapping("delResultConversion")
    public ResultT delResultConversion(@RequestBody JSONObject param){
        dictDao.executeUpdate("delete from ac_data_source_dc where id=?",param.getString("id"));
        return ResultT.success();
    }

    @RequestMapping("changeResultConversion/{fieldName}")
    public ResultT changeResultConversion(@PathVariable("fieldName") String fieldName,@RequestBody JSONObject param){
         // Only resultType and fieldName are recognized; other path values change nothing but
         // still succeed.
         if ( "resultType".equals( fieldName )) {
             dictDao.executeUpdate("update ac_data_source_dc set result_type=? where id=?",param.getString("resultType"),param.getString("id"));
         }else if ("fieldName".equals( fieldName )){
             // This writes the field name as given, without the lower-casing that
             // saveResultConversion applies.
             dictDao.executeUpdate("update ac_data_source_dc set field_name=? where id=?",param.getString("fieldName"),param.getString("id"));
         }
        return ResultT.success();
    }

}
