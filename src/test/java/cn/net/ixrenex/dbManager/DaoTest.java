/*
 * Integration tests of the Dao and Spring beans inherited from Api, each run against a freshly
 * filled five-row table. They pin the camelCase keys of returned rows, the null and zero results
 * of value queries, and the expansion of collections bound to "?". They also check that writes
 * skip keys that are no columns, that work is rolled back on the data source's transaction
 * manager, how paging works with SqlWrapperBuilder, and ResultT's JSON.
 */
package cn.net.ixrenex.dbManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.platform.Api;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/** The rules every job rests on: the Dao's keys, parameters, writes, transactions and paging, and ResultT's JSON. */
class DaoTest extends Api {
    @Autowired
    private DataSourceTransactionManager dataTxManager;
    @Autowired
    private ObjectMapper objectMapper;

    @BeforeEach
    void table() {
        // The table persists between tests, so it is emptied and refilled with id1..id5,
        // user1..user5 and sort_no 1..5 before each one.
        dao.execute("create table if not exists t_dao_rule(id varchar(36) primary key, user_name varchar(64), sort_no int)");
        dao.executeUpdate("delete from t_dao_rule");
        for (int i = 1; i <= 5; i++) {
            dao.executeUpdate("insert into t_dao_rule values(?,?,?)", "id" + i, "user" + i, i);
        }
    }

    @Test
    void rowsAreKeyedByCamelCaseLabels() {
        JSONObject row = dao.queryJSON("select user_name, sort_no as sort_order from t_dao_rule where id=?", "id1");
        assertEquals("user1", row.getString("userName"));
        assertEquals(1, row.getIntValue("sortOrder"));
        assertTrue(dao.queryJSON("select * from t_dao_rule where id=?", "none").isEmpty());
        assertNull(dao.queryValue("select user_name from t_dao_rule where id=?", String.class, "none"));
        // max over no rows is SQL null, which the Dao returns as 0 for a number.
        assertEquals(0, dao.queryValue("select max(sort_no) from t_dao_rule where id=?", Integer.class, "none"));
        // The largest sort_no is 5, so the next sort number is 6.
        assertEquals(6, dao.maxSort("select max(sort_no) from t_dao_rule"));
    }

    @Test
    void collectionsExpandTheirPlaceholder() {
        // sort_no>1 removes id1, and the list expands to three placeholders, leaving id2 and id3.
        assertEquals(List.of("id2", "id3"), dao.queryListValue("select id from t_dao_rule where sort_no>? and id in (?) order by id",
                String.class, 1, List.of("id1", "id2", "id3")));
        // The Object[] is the whole varargs, so each collection fills its own "?": id1 and user2
        // are excluded, leaving 3 of 5 rows.
        assertEquals(3, dao.queryValue("select count(*) from t_dao_rule where id not in (?) and user_name not in (?)",
                Integer.class, new Object[]{Set.of("id1"), List.of("user2")}));
    }

    @Test
    void writesSkipKeysThatAreNoColumns() {
        // children is no column of t_dao_rule, so it is skipped instead of failing the insert.
        dao.createJSON(JSONObject.of("id", "id9", "userName", "nine", "children", new JSONArray()), "t_dao_rule");
        // other is skipped the same way, and id is the default key, so exactly one row is updated.
        assertEquals(1, dao.updateJSON(JSONObject.of("id", "id9", "sortNo", 9, "other", "x"), "t_dao_rule"));
        assertEquals(0, dao.updateJSON(JSONObject.of("id", "none", "sortNo", 9), "t_dao_rule"));
        // Only the columns the update held change, so the inserted user_name survives.
        assertEquals("nine", dao.queryJSON("select * from t_dao_rule where sort_no=9").getString("userName"));
    }

    @Test
    void aFailedTransactionRollsBack() {
        // The count of 5 afterwards shows the delete ran inside this transaction and was rolled
        // back with it.
        TransactionTemplate tx = new TransactionTemplate(dataTxManager);
        assertThrows(IllegalStateException.class, () -> tx.executeWithoutResult(s -> {
            dao.executeUpdate("delete from t_dao_rule");
            throw new IllegalStateException();
        }));
        assertEquals(5, dao.queryValue("select count(*) from t_dao_rule", Integer.class));
    }

    @Test
    void pagingCountsAndCuts() {
        SqlWrapperBuilder swb = new SqlWrapperBuilder("t_dao_rule").selectColumn("id");
        // The null eq adds no condition, so sort_no>1 leaves id2..id5, a total of 4. Page 2 of
        // size 3 starts at the fourth row, which leaves only id5.
        swb.eq("user_name", null);
        swb.gt("sort_no", 1);
        swb.orderBy("sort_no");
        JSONObject page = dao.queryPageAndData(swb, JSONObject.of("currentPage", 2, "pageSize", 3));
        assertEquals(4, page.getJSONObject("pagingData").getIntValue("total"));
        assertEquals(List.of(JSONObject.of("id", "id5")), page.getJSONArray("data"));
    }

    @Test
    void resultJson() throws Exception {
        // ResultT serialises code, msg and data in that order, with a null data kept; success
        // gives code 1 and fail gives code 0.
        assertEquals("{\"code\":1,\"msg\":\"ok\",\"data\":null}", objectMapper.writeValueAsString(ResultT.success().msg("ok")));
        assertEquals("{\"code\":0,\"msg\":\"bad\",\"data\":null}", objectMapper.writeValueAsString(ResultT.fail("bad")));
        assertFalse(objectMapper.writeValueAsString(ResultT.success(JSONArray.of(1))).contains("\"code\":0"));
    }
}
