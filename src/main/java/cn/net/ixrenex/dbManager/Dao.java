package cn.net.ixrenex.dbManager;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Database access over positional "?" parameters. A Collection bound to one "?" (as in "in (?)") is expanded to its
 * elements. Rows come back as JSON keyed by the camelCase of each column label; failures are runtime exceptions.
 */
public interface Dao {
    /** The first row, or an empty object. */
    JSONObject queryJSON(String sql, Object... params);

    JSONArray queryJSONArray(String sql, Object... params);

    /** The first column of the first row as the type asked for; null when there is no row, 0 for a null number. */
    <T> T queryValue(String sql, Class<T> type, Object... params);

    <T> List<T> queryListValue(String sql, Class<T> type, Object... params);

    /** The column labelled "value" mapped to the column labelled "text". */
    JSONObject queryJsonVT(String sql, Object... params);

    Map<String, Object> queryMapVT(String sql, Object... params);

    int executeUpdate(String sql, Object... params);

    void execute(String sql);

    /** Inserts the keys of the row that are columns of the table. */
    void createJSON(JSONObject row, String table);

    void createJSONArray(JSONArray rows, String table);

    /** Updates the columns the row holds, keyed by the given key columns (default id); gives the count updated. */
    int updateJSON(JSONObject row, String table, String... keyColumns);

    /** Writes the row count of countSql into pagingData as "total". */
    void pageInfo(JSONObject pagingData, String countSql, Object... params);

    /** The rows of the page pagingData names ("currentPage" from 1, "pageSize"); all rows without pagingData. */
    JSONArray queryJSONArrayByPage(String sql, JSONObject pagingData, Object... params);

    /** {pagingData, data}: the count and the rows of the page. */
    JSONObject queryPageAndData(SqlWrapperBuilder swb, JSONObject pagingData);

    /** The next sort number after max(...) of the SQL, or 0 when there is none. */
    int maxSort(String sql, Object... params);

    /** MYSQL, SQL_SERVER, ORACLE, or the database's own name in capitals. */
    String getDbType();

    JSONArray getTables();

    JSONObject queryTableInfo(String tableName);

    boolean checkTable(String tableName);

    /** Stores the content and creates its autocode_file row; gives the file id. */
    String saveFile(byte[] content, String fileName, String fileType);

    void updateFile(byte[] content, String fileName, String fileType, String fileId);

    byte[] readStoreFile(String storageId);

    /** Removes the autocode_file row and its content. */
    void delFile(String fileId);

    void delFileStore(String storageId);
}
