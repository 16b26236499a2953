package cn.net.ixrenex.core.utils;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class TreeUtils {

    /**
     * Links the nodes by id and parentId into a forest, children in input order under "children" (appended to an
     * array a node already has). A node whose parentId names no node of the list is a root.
     */
    public static JSONArray commonTree(JSONArray nodes) {
        Map<String, JSONObject> byId = new HashMap<>();
        for (int i = 0; i < nodes.size(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            byId.put(node.getString("id"), node);
        }
        JSONArray roots = new JSONArray();
        for (int i = 0; i < nodes.size(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            JSONObject parent = byId.get(node.getString("parentId"));
            if (parent == null || parent == node) {
                roots.add(node);
            } else {
                JSONArray children = parent.getJSONArray("children");
                if (children == null) {
                    children = new JSONArray();
                    parent.put("children", children);
                }
                children.add(node);
            }
        }
        return roots;
    }
}
