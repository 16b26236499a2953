/*
 * Holds SQL text with its positional parameters in order, as queryPageAndData reads them for the
 * count and the page query.
 */
package cn.net.ixrenex.dbManager;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class SqlWrapper {
    private final String sql;
    private final List<Object> params;
}
