/*
 * Exercises the generic /autocode services over tables that it first describes through the
 * table-design endpoints and then supplements with rule rows inserted directly. The endpoints
 * address a table and its columns in camel case, such as tOrder for t_order and orderId for
 * order_id. describe builds the tables and rules once per class run and empties their rows before
 * every test, so each test starts from empty tables and adds its own rows through save or SQL. The
 * rule types are observed by their effect: 11 numbers num, 12 refuses a duplicate title, 21 keeps
 * rows whose status is locked, and 32 matches keyword against the listed columns.
 */
package cn.net.ixrenex.platform.providers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.net.ixrenex.platform.Api;
import cn.net.ixrenex.platform.factory.AutoCodeQueryFactory;
import cn.net.ixrenex.platform.providers.container.DataSourceContainer;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The generic data services over tables described with the table-design endpoints: t_order (title, num, status,
 * parent_id), its children t_item (order_id, product, qty; cascade delete), t_tag (order_id; restrict) and t_label
 * (name, linked to the order's title), with rules 11, 12, 21 and 32.
 */
class ProvidersTest extends Api {
    /**
     * Static, because JUnit creates a new instance for each test. The flag makes the costly table
     * description happen once while rows are still cleared every time.
     */
    private static boolean described;

    /**
     * Dropping the table and deleting its metadata first lets reruns start afresh. The fields,
     * refs and rules are deleted before the ac_table row because their subqueries find the table
     * id by name through that row.
     */
    private String table(String name, String... fields) throws Exception {
        dao.execute("drop table if exists " + name);
        dao.executeUpdate("delete from ac_table_fields where table_id in (select id from ac_table where table_name=?)", name);
        dao.executeUpdate("delete from ac_table_ref where table_id in (select id from ac_table where table_name=?)", name);
        dao.executeUpdate("delete from ac_table_rules where table_id in (select id from ac_table where table_name=?)", name);
        dao.executeUpdate("delete from ac_table where table_name=?", name);
        String id = post("/platform/tableTree/addTable", JSONObject.of("tableName", name, "remarks", name)).getJSONObject("data").getString("id");
        for (String field : fields) {
            // Each spec is "name:TYPE". For example, "num:INT" gives name num and type INT, always
            // with length 64 and nullable.
            String[] f = field.split(":");
            post("/platform/tableFields/save", JSONObject.of("tableId", id, "name", f[0], "type", f[1], "length", 64, "isnullable", "Y"));
        }
        return id;
    }

    /**
     * The id joins table id, rule type and field, such as "X" + 11 + "num" = "X11num". It is
     * unique per table, type and field.
     */
    private void rule(String tableId, int type, String field, String refColumn, String defaultValue) {
        dao.executeUpdate("insert into ac_table_rules(id,table_id,rule_type,field_name,ref_column,default_value) values(?,?,?,?,?,?)",
                tableId + type + field, tableId, type, field, refColumn, defaultValue);
    }

    @BeforeEach
    void describe() throws Exception {
        if (!described) {
            String order = table("t_order", "title:VARCHAR", "num:INT", "status:VARCHAR", "parent_id:VARCHAR");
            String item = table("t_item", "order_id:VARCHAR", "product:VARCHAR", "qty:INT", "title:VARCHAR");
            table("t_tag", "order_id:VARCHAR");
            // deleteRule Y on t_item makes a deleted order remove its items, as the delete test
            // shows.
            post("/platform/tableRef/save", JSONObject.of("tableId", order, "pkField", "id", "fkTable", "t_item", "fkField", "order_id", "deleteRule", "Y"));
            // deleteRule N on t_tag makes an order with tags refuse deletion.
            post("/platform/tableRef/save", JSONObject.of("tableId", order, "pkField", "id", "fkTable", "t_tag", "fkField", "order_id", "deleteRule", "N"));
            table("t_label", "order_id:VARCHAR", "name:VARCHAR");
            // t_label is linked through the order's title, not its id.
            post("/platform/tableRef/save", JSONObject.of("tableId", order, "pkField", "title", "fkTable", "t_label", "fkField", "name", "deleteRule", "Y"));
            rule(order, 11, "num", null, null);
            rule(order, 12, "title", null, null);
            rule(order, 21, "status", null, "locked");
            // keyword searches the title column, so "ea" finds "leaf".
            rule(order, 32, "keyword", "[\"title\"]", null);
            // t_item gets the same keyword rule, which the joined query relies on.
            rule(item, 32, "keyword", "[\"title\"]", null);
            described = true;
        }
        // Runs before every test, even after the first describe.
        dao.executeUpdate("delete from t_order");
        dao.executeUpdate("delete from t_item");
        dao.executeUpdate("delete from t_tag");
        dao.executeUpdate("delete from t_label");
    }

    private JSONObject save(String title, String parentId) throws Exception {
        // status is always "open". A null parentId makes a root row for the tree query.
        return post("/autocode/saveProvider/tOrder", JSONObject.of("title", title, "status", "open", "parentId", parentId)).getJSONObject("data");
    }

    @Test
    void queriesInEveryForm() throws Exception {
        String root = save("root", null).getString("id");
        save("leaf", root);
        assertEquals(2, post("/autocode/queryArray/tOrder", "{}").getJSONArray("data").size());
        // Only "leaf" contains "ea".
        assertEquals("leaf", post("/autocode/queryArray/tOrder", JSONObject.of("keyword", "ea")).getJSONArray("data").getJSONObject(0).getString("title"));
        // leaf is nested under root because of parentId.
        assertEquals("leaf", post("/autocode/queryTreeArray/tOrder", "{}").getJSONArray("data").getJSONObject(0)
                .getJSONArray("children").getJSONObject(0).getString("title"));
        assertEquals("root", post("/autocode/queryObject/tOrder", JSONObject.of("id", root)).getJSONObject("data").getString("title"));
        // Page 2 of size 1 over two rows: the total is 2 and one row comes back.
        JSONObject page = post("/autocode/queryPagingArray/tOrder", JSONObject.of("pagingData", JSONObject.of("currentPage", 2, "pageSize", 1), "param", new JSONObject()));
        assertEquals(2, page.getJSONObject("data").getJSONObject("pagingData").getIntValue("total"));
        assertEquals(1, page.getJSONObject("data").getJSONArray("data").size());
        post("/autocode/saveProvider/tItem", JSONObject.of("orderId", root, "product", "p", "title", "child"));
        // tItem.tOrder joins items to their order. The keyword "chi" matches the item's title
        // "child".
        JSONArray joined = post("/autocode/queryArray/tItem.tOrder", JSONObject.of("orderId", root, "keyword", "chi")).getJSONArray("data");
        assertEquals("p", joined.getJSONObject(0).getString("product"));
    }

    @Test
    void saveRulesNumberAndRefuseDuplicates() throws Exception {
        // The numbering rule starts num at 1.
        assertEquals(1, save("a", null).getIntValue("num"));
        JSONArray batch = JSONArray.of(JSONObject.of("title", "b"), JSONObject.of("title", "c"));
        post("/autocode/saveBatchProvider/tOrder", batch);
        // Batch saves continue the numbering, giving 1, 2 and 3.
        assertEquals(List.of(1, 2, 3), dao.queryListValue("select num from t_order order by num", Integer.class));
        // The title "a" is taken, so the raw body carries the duplicate refusal.
        assertEquals("字段【title】的值【a】已存在，不能重复添加", send("/autocode/saveProvider/tOrder", "{\"title\":\"a\"}", login("admin", "admin123")).body());
    }

    @Test
    void defaultFilterAndResultConversion() throws Exception {
        String label = dao.queryValue("select id from ac_table where table_name='t_label'", String.class);
        // Rule 31 adds a default filter order_id = o1 when the query gives none.
        rule(label, 31, "order_id", null, "o1");
        rule(label, 41, "name", null, null);
        // Rule 41 with result_type StrArray returns name as an array.
        dao.executeUpdate("update ac_table_rules set result_type='StrArray' where table_id=? and rule_type=41", label);
        post("/autocode/saveProvider/tLabel", JSONObject.of("orderId", "o1", "name", "[\"x\",\"y\"]"));
        post("/autocode/saveProvider/tLabel", JSONObject.of("orderId", "o2", "name", "z"));
        JSONArray rows = post("/autocode/queryArray/tLabel", "{}").getJSONArray("data");
        // With no filter, the default o1 leaves one row, and its stored JSON text comes back as
        // ["x","y"].
        assertEquals(1, rows.size());
        assertEquals(List.of("x", "y"), rows.getJSONObject(0).getJSONArray("name"));
        // An explicit orderId replaces the default filter, and the plain "z" still comes back as a
        // one-item array.
        assertEquals(List.of("z"), post("/autocode/queryArray/tLabel", JSONObject.of("orderId", "o2")).getJSONArray("data").getJSONObject(0).getJSONArray("name"));
    }

    @Test
    void updateOneField() throws Exception {
        String id = save("a", null).getString("id");
        // The last path segment names the single column to update.
        post("/autocode/updateProvider/tOrder/status", JSONObject.of("id", id, "status", "done"));
        assertEquals("done", dao.queryValue("select status from t_order where id=?", String.class, id));
    }

    @Test
    void replaceChildRowsIdentifiedById() throws Exception {
        String order = save("a", null).getString("id");
        post("/autocode/saveProvider/tLabel", JSONObject.of("orderId", order, "name", "gone"));
        post("/autocode/saveProvider/tLabel", JSONObject.of("orderId", order, "name", "kept"));
        JSONArray names = JSONArray.of(JSONObject.of("title", "kept"), JSONObject.of("id", "added"));
        // The edit replaces the order's labels: "gone" disappears, "kept" stays and "added"
        // appears.
        post("/autocode/editProvider/tLabel", JSONObject.of("orderId", order, "name", names));
        assertEquals(List.of("added", "kept"), dao.queryListValue("select name from t_label order by name", String.class));
    }

    @Test
    void deleteCascadesRestrictsAndKeepsProtectedRows() throws Exception {
        String cascade = save("a", null).getString("id");
        post("/autocode/saveProvider/tItem", JSONObject.of("orderId", cascade, "product", "p"));
        // Cascade removes the order's only item.
        post("/autocode/delProvider/tOrder", JSONObject.of("id", cascade));
        assertEquals(0, dao.queryValue("select count(*) from t_item", Integer.class));
        String restricted = save("b", null).getString("id");
        dao.executeUpdate("insert into t_tag(id,order_id) values('tag',?)", restricted);
        // The tag restricts deletion, and the reply carries a message.
        assertTrue(post("/autocode/delProvider/tOrder", JSONObject.of("id", restricted)).getString("msg") != null);
        // Rule 21 protects rows whose status is locked.
        dao.executeUpdate("update t_order set status='locked'");
        dao.executeUpdate("delete from t_tag");
        // With the tag gone, the delete returns code 0, yet the locked row stays, so the count is
        // 1.
        assertEquals(0, post("/autocode/delProvider/tOrder", JSONObject.of("id", restricted)).getIntValue("code"));
        assertEquals(1, dao.queryValue("select count(*) from t_order", Integer.class));
    }

    @Test
    void dictionaries() throws Exception {
        // Items a and b are enabled with sort numbers 2 and 1. c is disabled.
        dao.executeUpdate("replace into sys_dict_item(id,dict_code,code,label,enable,sort_no) values('t_d1','t_dict','a','A','Y',2),('t_d2','t_dict','b','B','Y',1),('t_d3','t_dict','c','C','N',0)");
        dao.executeUpdate("replace into sys_status(code,font_color) values('b','red')");
        JSONArray options = post("/autocode/dictProvider/options", List.of("t_dict")).getJSONObject("data").getJSONArray("t_dict");
        // b sorts first (1 before 2) and takes the font colour that sys_status holds for code b.
        assertEquals("red", options.getJSONObject(0).getString("fontColor"));
        // The disabled c is left out, which leaves 2 items.
        assertEquals(2, post("/autocode/dictProvider/items", List.of("t_dict")).getJSONArray("data").size());
        for (String dict : new String[]{"dictGroup", "fkField", "fkTable", "funcCategory", "pkField", "restApi", "tableCategory",
                "tableFields", "wfAuthType", "wfStepAction"}) {
            // The dictionary name is the assertion message, so a failure names the dictionary that
            // broke.
            assertEquals(1, post("/autocode/customDictProvider/" + dict, JSONObject.of("tableName", "t_order", "wfCode", "none")).getIntValue("code"), dict);
        }
    }

    @Test
    void aMissingValueIsZeroOfTheTypeAskedFor() throws Exception {
        // A data source that finds no value: an empty map's get.
        DataSourceContainer.methodMap.put("t.none", Map.class.getMethod("get", Object.class));
        DataSourceContainer.beanMap.put("t.none", new HashMap<>());
        Short s = AutoCodeQueryFactory.queryValue("t.none", new JSONObject(), Short.class);
        Byte b = AutoCodeQueryFactory.queryValue("t.none", new JSONObject(), Byte.class);
        // Adding the two values would throw on unboxing a null, so a sum of 0 shows that both came
        // back as zeros.
        assertEquals(0, s + b);
    }

    @Test
    void sqlDataSources() throws Exception {
        // Clears the source from earlier runs, since the code must be unique.
        dao.executeUpdate("delete from ac_data_source where low_code='t_orders'");
        dao.executeUpdate("replace into ac_category(code,type,label,parent_code) values('t_cat','category','c','0')");
        JSONObject ds = JSONObject.of("categoryCode", List.of("t_cat", "t_app"), "code", "t_orders", "selectTable", "t_order",
                "selectColumn", "title,num", "orderBy", "num");
        String id = post("/platform/qbe/add", ds).getJSONObject("data").getString("id");
        // A second add with the same code is refused.
        assertEquals("t_orders已存在，不能重复添加！", post("/platform/qbe/add", ds).getString("msg"));
        // Binds parameter min to num >= value.
        post("/platform/qbe/saveParam", JSONObject.of("datasourceId", id, "parameter", "min", "columnName", "num", "operType", "ge"));
        post("/platform/qbe/saveParam", JSONObject.of("datasourceId", id, "parameter", "titles", "columnName", "title", "operType", "in"));
        // isWhere adds the column text as a raw condition.
        post("/platform/qbe/saveParam", JSONObject.of("datasourceId", id, "columnName", "title<>'z'", "isWhere", "Y"));
        save("a", null);
        save("b", null);
        save("c", null);
        // min 2 keeps nums 2 and 3, ordered by num, so b then c.
        assertEquals(List.of("b", "c"), post("/autocode/queryDsArray/t_orders", JSONObject.of("min", 2)).getJSONArray("data").stream()
                .map(r -> ((JSONObject) r).getString("title")).toList());
        // titles becomes an IN list, which matches a and c.
        assertEquals(2, post("/autocode/queryDsArray/t_orders", JSONObject.of("titles", List.of("a", "c"))).getJSONArray("data").size());
        JSONObject page = post("/autocode/queryDsPagingArray/t_orders", JSONObject.of("pagingData", JSONObject.of("currentPage", 1, "pageSize", 2), "param", new JSONObject()));
        // The total counts all 3 rows, though a page holds 2.
        assertEquals(3, page.getJSONObject("data").getJSONObject("pagingData").getIntValue("total"));
        post("/platform/qbe/delete", JSONObject.of("id", id));
        // Deleting the source also deletes its parameters.
        assertEquals(0, dao.queryValue("select count(*) from ac_data_source_param where datasource_id=?", Integer.class, id));
    }
}
