/*
 * Drives the table-design endpoints and checks their DDL against MySQL's information_schema
 * through columnType, which returns null once a column or table is gone. Before each test, table
 * removes leftover design tables through the delete endpoint, so the physical table and its
 * metadata both go, and it then adds t_design afresh, whose id the field helper and the tests use.
 * Later queries name it t_design although it was added as "T_Design ", which shows that the name
 * is trimmed and lowercased. Each test builds its own fields, links or rules on this table and
 * checks the stored rows directly.
 */
package cn.net.ixrenex.platform.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.net.ixrenex.platform.Api;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The table catalogue, tables and fields with their DDL, links, rules, reading back, and the licence gate. */
class TableTest extends Api {
    /**
     * Reset by each before-each run to the freshly added t_design.
     */
    private String tableId;

    @BeforeEach
    void table() throws Exception {
        // The child goes second in the list, after the parent.
        for (String name : new String[]{"t_design", "t_design_child"}) {
            String id = dao.queryValue("select id from ac_table where table_name=?", String.class, name);
            if (id != null) {
                post("/platform/tableTree/delTable", JSONObject.of("id", id));
            }
        }
        dao.executeUpdate("delete from ac_table_category where code='t_cat'");
        // The trailing space and mixed case are normalised to t_design, which every later check
        // relies on.
        tableId = post("/platform/tableTree/addTable", JSONObject.of("tableName", "T_Design ", "remarks", "设计")).getJSONObject("data").getString("id");
    }

    private String columnType(String table, String column) {
        // Restricted to the current schema so that a table of the same name in another schema is
        // not read.
        return dao.queryValue("select column_type from information_schema.columns where table_schema=database() and table_name=? and column_name=?",
                String.class, table, column);
    }

    private String field(String name, String type, Object length) throws Exception {
        // scale is always 2, so DECIMAL with length 10 becomes decimal(10,2).
        JSONObject field = JSONObject.of("tableId", tableId, "name", name, "type", type, "length", length, "scale", 2, "isnullable", "Y");
        return post("/platform/tableFields/save", field).getJSONObject("data").getString("id");
    }

    @Test
    void catalogue() throws Exception {
        post("/platform/tableTree/addCategory", JSONObject.of("code", "t_cat", "label", "分类"));
        assertTrue(post("/platform/tableAdd/tableCategory", "{}").getJSONArray("data").toString().contains("t_cat"));
        // Moves the table into t_cat before its category is deleted.
        post("/platform/tableTree/nodeDrop", JSONObject.of("id", tableId, "categoryCode", "t_cat"));
        assertEquals(0, post("/platform/tableTree/delCategory", JSONObject.of("code", "t_cat")).getIntValue("code"));
        // The default category is also deleted with code 0.
        assertEquals(0, post("/platform/tableTree/delCategory", JSONObject.of("code", "default")).getIntValue("code"));
        JSONArray tree = post("/platform/tableTree/load", JSONObject.of("keyWord", "t_design")).getJSONArray("data");
        assertTrue(tree.toString().contains("t_design"));
        assertTrue(post("/platform/tableRefAdd/queryAcTables", JSONObject.of("tableId", tableId)).getIntValue("code") == 1);
    }

    @Test
    void tablesAreNamedOnceAndDropped() throws Exception {
        // The existing name is refused.
        assertEquals("t_design已经存在", post("/platform/tableTree/addTable", JSONObject.of("tableName", "t_design")).getString("msg"));
        // A name with a leading digit and a space is refused as a bad parameter.
        assertEquals("参数有误", post("/platform/tableTree/addTable", JSONObject.of("tableName", "1 bad")).getString("msg"));
        // Every added table gets an id column of varchar(36).
        assertEquals("varchar(36)", columnType("t_design", "id"));
        post("/platform/tableInfo/change/remarks", JSONObject.of("id", tableId, "remarks", "新"));
        assertEquals("新", post("/platform/tableInfo/load", JSONObject.of("id", tableId)).getJSONObject("data").getString("remarks"));
        post("/platform/tableTree/delTable", JSONObject.of("id", tableId));
        assertEquals(null, columnType("t_design", "id"));
        // Dropping the table also removes its field metadata.
        assertEquals(0, dao.queryValue("select count(*) from ac_table_fields where table_id=?", Integer.class, tableId));
    }

    @Test
    void fieldsChangeTheColumns() throws Exception {
        // Each row gives a type, the length sent and the expected column_type. Types sent with
        // length 0 get no length.
        Object[][] types = {{"VARCHAR", 20, "varchar(20)"}, {"CHAR", 2, "char(2)"}, {"DECIMAL", 10, "decimal(10,2)"}, {"INT", 11, "int(11)"},
                {"DATETIME", 0, "datetime"}, {"TEXT", 0, "text"}, {"LONGTEXT", 0, "longtext"}, {"TIMESTAMP", 0, "timestamp"}, {"LONGBLOB", 0, "longblob"}};
        for (Object[] type : types) {
            field("c_" + type[0].toString().toLowerCase(), type[0].toString(), type[1]);
            assertEquals(type[2], columnType("t_design", "c_" + type[0].toString().toLowerCase()), type[0].toString());
        }
        // A name already used is refused even when the type differs.
        assertEquals("c_varchar已经存在，不能重复添加", post("/platform/tableFields/save", JSONObject.of("tableId", tableId, "name", "c_varchar", "type", "INT")).getString("msg"));
        // Reads the whole stored field row so that the resave changes only length.
        JSONObject varchar = dao.queryJSON("select * from ac_table_fields where table_id=? and name='c_varchar'", tableId);
        varchar.put("length", 40);
        post("/platform/tableFields/save", varchar);
        // Resaving the field alters the live column from 20 to 40.
        assertEquals("varchar(40)", columnType("t_design", "c_varchar"));
        post("/platform/tableFields/delete", JSONObject.of("id", varchar.getString("id")));
        assertEquals(null, columnType("t_design", "c_varchar"));
        // Remarks and defaults are SQL literals in the DDL.
        post("/platform/tableFields/save", JSONObject.of("tableId", tableId, "name", "c_quoted", "type", "VARCHAR", "length", 9, "remarks", "it's", "defaultvalue", "a'b"));
        post("/platform/tableFields/save", JSONObject.of("tableId", tableId, "name", "c_day", "type", "DATETIME", "defaultvalue", "2024-01-02 03:04:05"));
        String column = "select concat(column_comment,column_default) from information_schema.columns where table_schema=database() and table_name='t_design' and column_name=?";
        // The comment "it's" is followed by the default, which information_schema reports as a
        // quoted literal with its quote doubled.
        assertEquals("it's'a''b'", dao.queryValue(column, String.class, "c_quoted"));
        // c_day has no remarks, so only the quoted default remains.
        assertEquals("'2024-01-02 03:04:05'", dao.queryValue(column, String.class, "c_day"));
    }

    @Test
    void linksAndRules() throws Exception {
        String child = post("/platform/tableTree/addTable", JSONObject.of("tableName", "t_design_child")).getJSONObject("data").getString("id");
        String fk = post("/platform/tableFields/save", JSONObject.of("tableId", child, "name", "design_id", "type", "VARCHAR", "length", 36)).getJSONObject("data").getString("id");
        // No deleteRule is sent here. It is changed below.
        post("/platform/tableRef/save", JSONObject.of("tableId", tableId, "pkField", "id", "fkTable", "t_design_child", "fkField", "design_id"));
        JSONArray refs = post("/platform/tableRef/load", JSONObject.of("tableId", tableId)).getJSONArray("data");
        assertEquals(1, refs.size());
        // Forces is_sync to Y so that the next step can show it being reset.
        dao.executeUpdate("update ac_table set is_sync='Y' where id=?", tableId);
        post("/platform/tableRef/change", JSONObject.of("id", refs.getJSONObject(0).getString("id"), "deleteRule", "Y"));
        // Changing a link marks the table as out of sync.
        assertEquals("N", dao.queryValue("select is_sync from ac_table where id=?", String.class, tableId));
        String rule = post("/platform/tableRules/addYsRule", JSONObject.of("tableId", tableId, "ruleType", 12, "fieldName", "id")).getJSONObject("data").getString("id");
        // The list is stored as JSON array text.
        post("/platform/tableRuleDetail/change/refColumn", JSONObject.of("id", rule, "refColumn", List.of("sort_no")));
        assertEquals("[\"sort_no\"]", dao.queryValue("select ref_column from ac_table_rules where id=?", String.class, rule));
        post("/platform/tableFields/delete", JSONObject.of("id", fk));
        // Deleting the foreign-key field also removes the link that used it.
        assertEquals(0, dao.queryValue("select count(*) from ac_table_ref where table_id=?", Integer.class, tableId));
        post("/platform/tableTree/delTable", JSONObject.of("id", child));
    }

    @Test
    void readBackFromTheDatabase() throws Exception {
        // The child is dropped before t_hand because of its foreign key.
        dao.execute("drop table if exists t_hand_child");
        dao.execute("drop table if exists t_handxchild");
        dao.execute("drop table if exists t_hand");
        // Metadata ids are the table names themselves, set by the insert below.
        dao.executeUpdate("delete from ac_table where table_name in ('t_hand','t_hand_child','t_handxchild')");
        dao.executeUpdate("delete from ac_table_fields where table_id in ('t_hand','t_hand_child','t_handxchild')");
        // name has a comment and no default, and kind has a default holding a quote.
        dao.execute("create table t_hand(id varchar(36) primary key, name varchar(50) comment '名称', kind varchar(10) default 'a''b') comment '手工'");
        dao.execute("create table t_hand_child(id varchar(36) primary key, hand_id varchar(36), foreign key(hand_id) references t_hand(id))");
        dao.execute("create table t_handxchild(id int primary key, x int)");
        // Each table's ac_table row is inserted by hand, and then its columns, keys and links are
        // read from the database.
        for (String table : new String[]{"t_handxchild", "t_hand_child", "t_hand"}) {
            dao.executeUpdate("insert into ac_table(id,table_name,code,category_code) values(?,?,?,'default')", table, table, table);
            post("/platform/tableTree/syncFromDb", JSONObject.of("id", table));
        }
        assertEquals("名称", dao.queryValue("select remarks from ac_table_fields where table_id='t_hand' and name='name'", String.class));
        assertEquals("Y", dao.queryValue("select primary_key from ac_table_fields where table_id='t_hand' and name='id'", String.class));
        // The foreign key on t_hand_child becomes a link recorded on the parent t_hand.
        assertEquals("hand_id", dao.queryValue("select fk_field from ac_table_ref where table_id='t_hand' and fk_table='t_hand_child'", String.class));
        // A table name is no pattern: t_hand_child and t_handxchild keep their own columns.
        assertEquals(List.of("hand_id", "id"), dao.queryListValue("select name from ac_table_fields where table_id='t_hand_child' order by name", String.class));
        assertEquals(List.of("id", "x"), dao.queryListValue("select name from ac_table_fields where table_id='t_handxchild' order by name", String.class));
        // A column with no default reads back as null.
        assertNull(dao.queryValue("select defaultvalue from ac_table_fields where table_id='t_hand' and name='name'", String.class));
        // The default is stored unquoted, with the doubled quote undone.
        assertEquals("a'b", dao.queryValue("select defaultvalue from ac_table_fields where table_id='t_hand' and name='kind'", String.class));
    }

    @Test
    void designServerSyncNeedsTheLicence() throws Exception {
        String refusal = "没有设置授权信息，请登陆(https://license-server.example)下载license.lic授权文件，下载后复制到resources目录下，重启应用！";
        // Syncing to the server without a licence returns the refusal text as the raw body.
        assertEquals(refusal, send("/platform/tableInfo/syncToServer", JSONObject.of("id", tableId).toJSONString(), login("admin", "admin123")).body());
        // Syncing from the server is refused with the same text.
        assertEquals(refusal, send("/platform/tableTree/syncFromServer", "{}", login("admin", "admin123")).body());
    }
}
