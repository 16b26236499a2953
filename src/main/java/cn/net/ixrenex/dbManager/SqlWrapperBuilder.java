/*
 * Collects a FROM expression, an optional select list and order clause, conditions and SET
 * expressions, then renders them into SqlWrapper objects that pair SQL text with one flat
 * parameter list. Each rendered statement lists its parameters in the order their placeholders
 * appear in the text: FROM parameters, then SET parameters (update only), then condition
 * parameters. So the "?" count of each fragment must match the values passed with it. The builder
 * is mutable and each rendering call reads its current state, so one builder can yield both a
 * select and its matching count.
 */
package cn.net.ixrenex.dbManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Builds select, count, update and delete statements over one FROM expression. Conditions are ANDed; a condition
 * with a null value is left out (eqNull gives "is null" instead).
 */
public class SqlWrapperBuilder {
    private final String from;
    private final List<Object> fromParams;
    private String selectColumn;
    private String orderBy;
    private final List<String> conditions = new ArrayList<>();
    private final List<Object> conditionParams = new ArrayList<>();
    private final List<String> updateColumns = new ArrayList<>();
    private final List<Object> updateParams = new ArrayList<>();

    public SqlWrapperBuilder(String from, Object... params) {
        this.from = from;
        // Passing a bare null as the varargs gives no FROM parameters; the fixed-size list from
        // Arrays.asList is only copied from, never added to.
        this.fromParams = params == null ? new ArrayList<>() : Arrays.asList(params);
    }

    public SqlWrapperBuilder selectColumn(String columns) {
        this.selectColumn = columns;
        return this;
    }

    public SqlWrapperBuilder where(String condition, Object... params) {
        // Each condition is wrapped in parentheses so an "or" inside it cannot bind across the
        // "and" join made in whereSql.
        conditions.add("(" + condition + ")");
        if (params != null) {
            conditionParams.addAll(Arrays.asList(params));
        }
        return this;
    }

    private SqlWrapperBuilder compare(String column, String operator, Object value) {
        // A null value adds neither text nor parameter, so an unset filter such as eq("user_name",
        // null) simply drops out of the query.
        return value == null ? this : where(column + operator + "?", value);
    }

    public SqlWrapperBuilder eq(String column, Object value) {
        return compare(column, "=", value);
    }

    public SqlWrapperBuilder eqNull(String column, Object value) {
        // A null value gives "column is null" with no parameter.
        return value == null ? where(column + " is null") : eq(column, value);
    }

    public SqlWrapperBuilder ne(String column, Object value) {
        return compare(column, "<>", value);
    }

    public SqlWrapperBuilder gt(String column, Object value) {
        return compare(column, ">", value);
    }

    public SqlWrapperBuilder ge(String column, Object value) {
        return compare(column, ">=", value);
    }

    public SqlWrapperBuilder lt(String column, Object value) {
        return compare(column, "<", value);
    }

    public SqlWrapperBuilder le(String column, Object value) {
        return compare(column, "<=", value);
    }

    public SqlWrapperBuilder like(String column, Object value) {
        // The value is wrapped as %value%, a contains match.
        return value == null ? this : where(column + " like ?", "%" + value + "%");
    }

    public SqlWrapperBuilder notLike(String column, Object value) {
        return value == null ? this : where(column + " not like ?", "%" + value + "%");
    }

    public SqlWrapperBuilder in(String column, Collection<?> values) {
        // The whole collection is bound to the single "?" and the Dao expands it; only null skips
        // the condition, not an empty collection.
        return values == null ? this : where(column + " in (?)", values);
    }

    public SqlWrapperBuilder notIn(String column, Collection<?> values) {
        return values == null ? this : where(column + " not in (?)", values);
    }

    public SqlWrapperBuilder between(String column, Object from, Object to) {
        // between has no null check and binds both bounds in order.
        return where(column + " between ? and ?", from, to);
    }

    public SqlWrapperBuilder orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /**
     * SET expressions are joined by commas in call order; their parameters go ahead of the
     * condition parameters.
     */
    public SqlWrapperBuilder updateColumn(String setExpr, Object... params) {
        updateColumns.add(setExpr);
        if (params != null) {
            updateParams.addAll(Arrays.asList(params));
        }
        return this;
    }

    private String whereSql() {
        return conditions.isEmpty() ? "" : " where " + String.join(" and ", conditions);
    }

    /**
     * Example: new SqlWrapperBuilder("(select * from t where a=?) s", 1).gt("b", 2) renders "... s
     * where (b>?)" with parameters [1, 2].
     */
    private List<Object> params(List<Object> setParams) {
        List<Object> params = new ArrayList<>(fromParams);
        params.addAll(setParams);
        params.addAll(conditionParams);
        return params;
    }

    public SqlWrapper sqlWrapper() {
        // An unset or blank select list selects "*".
        String columns = selectColumn == null || selectColumn.isBlank() ? "*" : selectColumn;
        String order = orderBy == null || orderBy.isBlank() ? "" : " order by " + orderBy;
        return new SqlWrapper("select " + columns + " from " + from + whereSql() + order, params(List.of()));
    }

    public SqlWrapper countSqlWrapper() {
        // The count leaves out the select list and the order clause.
        return new SqlWrapper("select count(*) from " + from + whereSql(), params(List.of()));
    }

    public SqlWrapper updateSqlWrapper() {
        return new SqlWrapper("update " + from + " set " + String.join(",", updateColumns) + whereSql(), params(updateParams));
    }

    public SqlWrapper deleteSqlWrapper() {
        // With no condition this deletes every row of the FROM.
        return new SqlWrapper("delete from " + from + whereSql(), params(List.of()));
    }
}
