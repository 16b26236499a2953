/*
 * Implements Dao with a JdbcTemplate. Queries and updates pass through bind, which expands
 * collection parameters and can log them, and row turns each result row into a JSON object keyed
 * by FieldColumnTools.columnToField of the column label. createJSON and updateJSON read a table's
 * columns from an empty query to choose which row keys to write. Paging appends limit and offset
 * after binding, and the metadata methods borrow a connection through a ConnectionCallback. File
 * content and file records live in two tables that are written and deleted in a fixed order.
 */
package cn.net.ixrenex.dbManager;

import cn.net.ixrenex.dbManager.tools.FieldColumnTools;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * The Dao over a JdbcTemplate, so every call runs on the connection of the Spring transaction in progress. File
 * contents are kept in autocode_file_store(id, content).
 */
@Slf4j
public class DbManager implements Dao {
    private final JdbcTemplate jdbc;
    /**
     * When true, bind and execute log each statement, with its arguments where bound, at info
     * level.
     */
    private final boolean openLog;

    public DbManager(DataSource dataSource, boolean openLog) {
        this.jdbc = new JdbcTemplate(dataSource);
        this.openLog = openLog;
    }

    public DbManager(DataSource dataSource) {
        this(dataSource, false);
    }

    /**
     * The SQL after collection expansion, with the flat argument list matching its placeholders in
     * order.
     */
    private record Bound(String sql, Object[] args) {
    }

    /**
     * Expands each Collection parameter into one placeholder per element ("null" for an empty one).
     */
    private Bound bind(String sql, Object[] params) {
        // Walks the SQL once, copying characters and consuming one parameter per unquoted '?';
        // e.g. "id in (?) and name=?" with [[1,2],"a"] becomes "id in (?,?) and name=?" with args
        // [1,2,"a"].
        List<Object> args = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        int index = 0;
        // Toggled on each single quote, so a '?' inside a string literal stays text and takes no
        // parameter; a doubled quote toggles twice and leaves the state unchanged.
        boolean quoted = false;
        for (char c : sql.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            }
            // A '?' with no parameter left is copied as it is, and parameters past the last
            // placeholder are never added to args.
            if (c == '?' && !quoted && params != null && index < params.length) {
                Object value = params[index++];
                if (value instanceof Collection<?> values) {
                    StringJoiner marks = new StringJoiner(",");
                    values.forEach(v -> marks.add("?"));
                    // An empty collection writes the literal null, so "in (?)" becomes "in (null)"
                    // and adds no argument.
                    text.append(values.isEmpty() ? "null" : marks.toString());
                    args.addAll(values);
                    continue;
                }
                args.add(value);
            }
            text.append(c);
        }
        if (openLog) {
            log.info("{} {}", text, args);
        }
        return new Bound(text.toString(), args.toArray());
    }

    private JSONObject row(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        JSONObject row = new JSONObject();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            // The key is columnToField of the label, since lookupColumnName prefers an alias.
            // getResultSetValue gives the driver's natural Java type for the column.
            row.put(FieldColumnTools.columnToField(JdbcUtils.lookupColumnName(meta, i)), JdbcUtils.getResultSetValue(rs, i));
        }
        return row;
    }

    @Override
    public JSONArray queryJSONArray(String sql, Object... params) {
        Bound b = bind(sql, params);
        return new JSONArray(jdbc.query(b.sql(), (rs, n) -> row(rs), b.args()));
    }

    @Override
    public JSONObject queryJSON(String sql, Object... params) {
        JSONArray rows = queryJSONArray(sql, params);
        // All rows are fetched and only the first is kept; with no rows a new empty object is
        // returned, never null.
        return rows.isEmpty() ? new JSONObject() : rows.getJSONObject(0);
    }

    private <T> T convert(Object value, Class<T> type) {
        if (value == null) {
            // A SQL null becomes 0 converted to the requested number type (e.g. Integer 0, Long
            // 0L); for types that are not numbers, including Object and byte[], it stays null.
            return Number.class.isAssignableFrom(type) ? DefaultConversionService.getSharedInstance().convert(0, type) : null;
        }
        return DefaultConversionService.getSharedInstance().convert(value, type);
    }

    @Override
    public <T> List<T> queryListValue(String sql, Class<T> type, Object... params) {
        Bound b = bind(sql, params);
        return new ArrayList<>(jdbc.query(b.sql(), (rs, n) -> convert(JdbcUtils.getResultSetValue(rs, 1), type), b.args()));
    }

    @Override
    public <T> T queryValue(String sql, Class<T> type, Object... params) {
        List<T> values = queryListValue(sql, type, params);
        // Null only when the query gives no row; a row whose first column is null still gives 0
        // for number types.
        return values.isEmpty() ? null : values.get(0);
    }

    @Override
    public JSONObject queryJsonVT(String sql, Object... params) {
        return new JSONObject(queryMapVT(sql, params));
    }

    @Override
    public Map<String, Object> queryMapVT(String sql, Object... params) {
        Map<String, Object> map = new HashMap<>();
        for (Object row : queryJSONArray(sql, params)) {
            // The value column is read as a string key; when a value repeats, the text of the
            // later row is kept.
            map.put(((JSONObject) row).getString("value"), ((JSONObject) row).get("text"));
        }
        return map;
    }

    @Override
    public int executeUpdate(String sql, Object... params) {
        Bound b = bind(sql, params);
        return jdbc.update(b.sql(), b.args());
    }

    @Override
    public void execute(String sql) {
        if (openLog) {
            log.info(sql);
        }
        // Runs the SQL as given, without bind, so there are no parameters and no collection
        // expansion.
        jdbc.execute(sql);
    }

    /**
     * The columns of the table, as {column name: JSON key}.
     */
    private Map<String, String> columns(String table) {
        // The 1=0 condition returns no rows, yet the result set metadata still lists every column
        // of the table; the table name is concatenated into the SQL, not bound.
        return jdbc.query("select * from " + table + " where 1=0", rs -> {
            Map<String, String> columns = new HashMap<>();
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                columns.put(meta.getColumnName(i), FieldColumnTools.columnToField(meta.getColumnName(i)));
            }
            return columns;
        });
    }

    /** A row value as a column value: objects and lists are stored as JSON text. */
    private static Object columnValue(Object value) {
        // A nested object or array is stored as its JSON text, e.g. {"a":1} becomes the string
        // {"a":1}; other values pass through unchanged.
        return value instanceof Map || value instanceof Collection ? JSON.toJSONString(value) : value;
    }

    @Override
    public void createJSON(JSONObject row, String table) {
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        // Only row keys that match a table column are written, and extra keys are ignored; the
        // columns come from a HashMap, so their order varies, but each name stays paired with its
        // value.
        columns(table).forEach((column, key) -> {
            if (row.containsKey(key)) {
                names.add(column);
                values.add(columnValue(row.get(key)));
            }
        });
        String marks = String.join(",", names.stream().map(n -> "?").toList());
        executeUpdate("insert into " + table + "(" + String.join(",", names) + ") values(" + marks + ")", values.toArray());
    }

    @Override
    public void createJSONArray(JSONArray rows, String table) {
        for (int i = 0; i < rows.size(); i++) {
            createJSON(rows.getJSONObject(i), table);
        }
    }

    @Override
    public int updateJSON(JSONObject row, String table, String... keyColumns) {
        // With no key columns the id column is used; e.g. a row {id:"1",name:"a"} on columns
        // id,name gives "update t set name=? where id=?" with ["a","1"].
        List<String> keys = keyColumns == null || keyColumns.length == 0 ? List.of("id") : List.of(keyColumns);
        List<String> sets = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        columns(table).forEach((column, key) -> {
            // Key columns are left out of the set list, so they appear only in the where clause.
            if (row.containsKey(key) && !keys.contains(column)) {
                sets.add(column + "=?");
                values.add(columnValue(row.get(key)));
            }
        });
        List<String> where = new ArrayList<>();
        for (String key : keys) {
            where.add(key + "=?");
            // Each where value is read from the row by the JSON key of its key column and appended
            // after the set values, matching the placeholder order.
            values.add(row.get(FieldColumnTools.columnToField(key)));
        }
        // With nothing to set, the count of rows matching the keys is returned instead of running
        // an update.
        if (sets.isEmpty()) {
            return queryValue("select count(*) from " + table + " where " + String.join(" and ", where), Integer.class, values.toArray());
        }
        return executeUpdate("update " + table + " set " + String.join(",", sets) + " where " + String.join(" and ", where), values.toArray());
    }

    @Override
    public void pageInfo(JSONObject pagingData, String countSql, Object... params) {
        pagingData.put("total", queryValue(countSql, Integer.class, params));
    }

    @Override
    public JSONArray queryJSONArrayByPage(String sql, JSONObject pagingData, Object... params) {
        if (pagingData == null) {
            return queryJSONArray(sql, params);
        }
        // Defaults are 10 rows per page and page 1, and a page below 1 is raised to 1.
        int pageSize = pagingData.getIntValue("pageSize", 10);
        int currentPage = Math.max(pagingData.getIntValue("currentPage", 1), 1);
        // Bound first, so that parameters beyond the statement's own placeholders are dropped before the page's.
        Bound b = bind(sql, params);
        List<Object> args = new ArrayList<>(Arrays.asList(b.args()));
        args.add(pageSize);
        // The offset is (currentPage - 1) * pageSize, e.g. page 3 with 20 rows a page gives limit
        // 20 offset 40.
        args.add((currentPage - 1) * pageSize);
        // The page arguments go straight to jdbc.query, so they are not bound a second time.
        return new JSONArray(jdbc.query(b.sql() + " limit ? offset ?", (rs, n) -> row(rs), args.toArray()));
    }

    @Override
    public JSONObject queryPageAndData(SqlWrapperBuilder swb, JSONObject pagingData) {
        // A null pagingData is replaced by an empty object, so the rows are still paged with the
        // defaults rather than all returned.
        JSONObject paging = pagingData == null ? new JSONObject() : pagingData;
        SqlWrapper count = swb.countSqlWrapper();
        SqlWrapper select = swb.sqlWrapper();
        // The count runs first and writes total into the same object that the reply returns as
        // pagingData.
        pageInfo(paging, count.getSql(), count.getParams().toArray());
        JSONObject rs = new JSONObject();
        rs.put("pagingData", paging);
        rs.put("data", queryJSONArrayByPage(select.getSql(), paging, select.getParams().toArray()));
        return rs;
    }

    @Override
    public int maxSort(String sql, Object... params) {
        Object max = queryValue(sql, Object.class, params);
        // The max is read as Object, so a null max stays null and gives 0; otherwise the result is
        // max plus one, e.g. 7 gives 8.
        return max == null ? 0 : ((Number) max).intValue() + 1;
    }

    private <T> T metaData(ConnectionCallback<T> action) {
        return jdbc.execute(action);
    }

    @Override
    public String getDbType() {
        // The product name is upper-cased before matching, so "MariaDB" gives MYSQL and "Microsoft
        // SQL Server" gives SQL_SERVER; any other database returns its upper-cased name, e.g.
        // POSTGRESQL.
        String name = metaData(c -> c.getMetaData().getDatabaseProductName()).toUpperCase();
        if (name.contains("MYSQL") || name.contains("MARIADB")) {
            return "MYSQL";
        }
        if (name.contains("SQL SERVER")) {
            return "SQL_SERVER";
        }
        return name.contains("ORACLE") ? "ORACLE" : name;
    }

    /**
     * Pairs alternate a JSON key and a metadata column name, and the result set is closed when
     * done, even on an exception.
     */
    private static JSONArray rows(ResultSet rs, String... pairs) throws SQLException {
        JSONArray rows = new JSONArray();
        try (rs) {
            while (rs.next()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < pairs.length; i += 2) {
                    row.put(pairs[i], rs.getObject(pairs[i + 1]));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** A table name as a metadata search pattern: its `_` and `%` stand for themselves. */
    private static String namePattern(DatabaseMetaData meta, String name) throws SQLException {
        String escape = meta.getSearchStringEscape();
        // The escape string is doubled first, so the escapes added for '_' and '%' are not doubled
        // afterwards; e.g. with escape \ the name user_role becomes user\_role and no longer also
        // matches userXrole.
        return name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
    }

    @Override
    public JSONArray getTables() {
        // Lists every table of the connection's current catalog, in any schema, as tableName and
        // remarks.
        return metaData(c -> rows(c.getMetaData().getTables(c.getCatalog(), null, "%", new String[]{"TABLE"}),
                "tableName", "TABLE_NAME", "remarks", "REMARKS"));
    }

    @Override
    public JSONObject queryTableInfo(String tableName) {
        return metaData(c -> {
            DatabaseMetaData meta = c.getMetaData();
            JSONArray tables = rows(meta.getTables(c.getCatalog(), null, namePattern(meta, tableName), new String[]{"TABLE"}),
                    "tableName", "TABLE_NAME", "remarks", "REMARKS");
            // Null when no table has this exact name; otherwise the first match is used.
            if (tables.isEmpty()) {
                return null;
            }
            JSONObject info = tables.getJSONObject(0);
            List<String> primaryKeys = new ArrayList<>();
            // Primary keys, index info and exported keys take the plain table name rather than a
            // pattern, so only the table and column searches use namePattern.
            try (ResultSet rs = meta.getPrimaryKeys(c.getCatalog(), null, tableName)) {
                while (rs.next()) {
                    primaryKeys.add(rs.getString("COLUMN_NAME"));
                }
            }
            JSONArray columns = rows(meta.getColumns(c.getCatalog(), null, namePattern(meta, tableName), "%"), "name", "COLUMN_NAME",
                    "type", "TYPE_NAME", "length", "COLUMN_SIZE", "scale", "DECIMAL_DIGITS", "defaultvalue", "COLUMN_DEF",
                    "remarks", "REMARKS", "isnullable", "IS_NULLABLE", "sortNo", "ORDINAL_POSITION");
            for (int i = 0; i < columns.size(); i++) {
                JSONObject column = columns.getJSONObject(i);
                // IS_NULLABLE is YES, NO, or empty when unknown; only YES becomes Y, and
                // everything else becomes N.
                column.put("isnullable", "YES".equals(column.getString("isnullable")) ? "Y" : "N");
                column.put("primaryKey", primaryKeys.contains(column.getString("name")) ? "Y" : "N");
                // MariaDB gives the text NULL for no default and a string default in quotes.
                String defaultValue = column.getString("defaultvalue");
                if ("NULL".equals(defaultValue)) {
                    column.put("defaultvalue", null);
                } else if (defaultValue != null && defaultValue.length() > 1 && defaultValue.startsWith("'") && defaultValue.endsWith("'")) {
                    // Strips the outer quotes and turns doubled quotes back into one, e.g. 'it''s'
                    // gives it's; the length check keeps a lone quote as it is.
                    column.put("defaultvalue", defaultValue.substring(1, defaultValue.length() - 1).replace("''", "'"));
                }
            }
            info.put("columns", columns);
            // Each index row holds one column, so a multi-column index appears once per column
            // under the same name.
            info.put("indexInfos", rows(meta.getIndexInfo(c.getCatalog(), null, tableName, false, false),
                    "name", "INDEX_NAME", "fieldName", "COLUMN_NAME"));
            info.put("exportedKeys", rows(meta.getExportedKeys(c.getCatalog(), null, tableName),
                    "fkTable", "FKTABLE_NAME", "fkField", "FKCOLUMN_NAME", "pkField", "PKCOLUMN_NAME"));
            return info;
        });
    }

    @Override
    public boolean checkTable(String tableName) {
        return metaData(c -> {
            DatabaseMetaData meta = c.getMetaData();
            try (ResultSet rs = meta.getTables(c.getCatalog(), null, namePattern(meta, tableName), new String[]{"TABLE"})) {
                return rs.next();
            }
        });
    }

    @Override
    public String saveFile(byte[] content, String fileName, String fileType) {
        // Two separate ULIDs are made: the storage id keys the content row, and the file id is
        // returned to the caller.
        String storageId = IdWorker.ulid();
        String fileId = IdWorker.ulid();
        // The content row is inserted before the file row that refers to it by storage_id.
        executeUpdate("insert into autocode_file_store(id,content) values(?,?)", storageId, content);
        executeUpdate("insert into autocode_file(id,file_name,file_type,storage,storage_id,create_time) values(?,?,?,'database',?,now())",
                fileId, fileName, fileType, storageId);
        return fileId;
    }

    @Override
    public void updateFile(byte[] content, String fileName, String fileType, String fileId) {
        // The content row is found through the file row's storage_id, so a file id is expected
        // here, not a storage id.
        executeUpdate("update autocode_file_store set content=? where id=(select storage_id from autocode_file where id=?)", content, fileId);
        executeUpdate("update autocode_file set file_name=?,file_type=? where id=?", fileName, fileType, fileId);
    }

    @Override
    public byte[] readStoreFile(String storageId) {
        // Null when no content row has this id.
        return queryValue("select content from autocode_file_store where id=?", byte[].class, storageId);
    }

    @Override
    public void delFile(String fileId) {
        // Content is deleted first because its subquery needs the autocode_file row that the next
        // statement deletes.
        executeUpdate("delete from autocode_file_store where id=(select storage_id from autocode_file where id=?)", fileId);
        executeUpdate("delete from autocode_file where id=?", fileId);
    }

    @Override
    public void delFileStore(String storageId) {
        executeUpdate("delete from autocode_file_store where id=?", storageId);
    }
}
