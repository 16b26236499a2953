/*
 * Applies a drag-and-drop move to a tree stored in a table with id, parent_id and sort_no columns;
 * the caller passes the table name. nodeDrop first reparents the dragged node, then renumbers
 * sort_no from zero across its new siblings so that it lands before, after or inside the drop
 * node.
 */
package cn.net.ixrenex.platform.busiModel;

import cn.net.ixrenex.dbManager.Dao;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import org.springframework.stereotype.Component;

@Component(value = "platformTreeBusiModel")
public class TreeBusiModel {
    private final Dao dao;

    public TreeBusiModel(Dao dao) {
        this.dao = dao;
    }

    /**
     * Nodes are read by their id and parentId keys. A dropType other than before, after or inner
     * changes nothing, yet the method still returns success.
     */
    public String nodeDrop(JSONObject draggingNode, JSONObject dropNode, String dropType, String tableName) {
        if ("before".equals(dropType) || "after".equals(dropType)) {
            String parentId = dropNode.getString("parentId");
            if (parentId != null && !parentId.isBlank()) {
                dao.executeUpdate("update " + tableName + " set parent_id=? where id=?", parentId, draggingNode.getString("id"));
            } else {
                dao.executeUpdate("update " + tableName + " set parent_id=null where id=?", draggingNode.getString("id"));
            }
        } else if ("inner".equals(dropType)) {
            dao.executeUpdate("update " + tableName + " set parent_id=? where id=?", dropNode.getString("id"), draggingNode.getString("id"));
        }

        if ("before".equals(dropType) || "after".equals(dropType)) {
            //同层级
            String parentId = dropNode.getString("parentId");
            JSONArray sameFloors;
            if (parentId != null && !parentId.isBlank()) {
                sameFloors = dao.queryJSONArray("select id,sort_no from " + tableName + " where parent_id=? and id<>? order by sort_no", parentId,draggingNode.getString("id"));
            } else {
                // Roots are matched by either a null or an empty parent_id, in line with the blank
                // check above.
                sameFloors = dao.queryJSONArray("select id,sort_no from " + tableName + " where (parent_id is null or parent_id='') and id<>? order by sort_no", draggingNode.getString("id"));
            }

            // i is the next sort_no to hand out, and it runs one ahead of j once the dragged node
            // is placed. Example: siblings A(0), B(1), C(2) with a before-drop on B give A=0,
            // dragged=1, B=2, C=3.
            int i = 0;
            JSONObject temp;
            for(int j = 0; j < sameFloors.size(); j++) {
                temp = sameFloors.getJSONObject(j);
                String id = temp.getString("id");
                if(id.equals(dropNode.getString("id"))) {
                    if("before".equals(dropType)) {
                        dao.executeUpdate("update " + tableName + " set sort_no=? where id=?", i, draggingNode.getString("id"));
                        dao.executeUpdate("update " + tableName + " set sort_no=? where id=?", ++i, id);
                    } else {
                        dao.executeUpdate("update " + tableName + " set sort_no=? where id=?", i, id);
                        dao.executeUpdate("update " + tableName + " set sort_no=? where id=?", ++i, draggingNode.getString("id"));
                    }
                } else {
                    dao.executeUpdate("update " + tableName + " set sort_no=? where id=?", i, id);
                }
                i++;
            }
        } else if ("inner".equals(dropType)) {
            // The query leaves out the dragged node so its old position leaves no gap. The
            // children are renumbered 0 to n-1, and the dragged node is then put last at n.
            JSONArray sameFloors = dao.queryJSONArray("select id,sort_no from " + tableName + " where parent_id=? and id<>? order by sort_no", dropNode.getString("id"),draggingNode.getString("id"));
            for(int i = 0; i < sameFloors.size(); i++) {
                JSONObject obj = sameFloors.getJSONObject(i);
                String id = obj.getString("id");
                dao.executeUpdate("update " + tableName + " set sort_no=? where id=?", i, id);
            }

            dao.executeUpdate("update " + tableName + " set sort_no=? where id=?", sameFloors.size(), draggingNode.getString("id"));
        }

        return "success";
    }
}
