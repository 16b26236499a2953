/*
 * Answers custom dictionary queries by dispatching to the CustomDict bean whose
 * CustomDictAnnotation value equals the path name. Beans are found by scanning the Spring context
 * on first use and are then kept in a concurrent map, so later requests for the same name skip the
 * scan.
 */
package cn.net.ixrenex.platform.providers;

import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.core.factory.SpringBeanFactory;
import cn.net.ixrenex.platform.customDict.CustomDict;
import cn.net.ixrenex.platform.customDict.CustomDictAnnotation;

import com.alibaba.fastjson2.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/autocode/customDictProvider")
public class CustomDictProviderCtrl {

    /**
     * Filled lazily and keyed by annotation value; nothing here ever removes an entry.
     */
    private final Map<String, CustomDict> customDictMap = new ConcurrentHashMap<>();

    /**
     * 查询字典值
     * @param dict 字典名称
     * @param param 参数
     * @return 返回值
     */
    @PostMapping(value = "{dict}",produces = "application/json;charset=UTF-8")
    @ResponseBody
    public ResultT dict(@PathVariable String dict, @RequestBody JSONObject param){
        if(customDictMap.containsKey(dict)){
            CustomDict customDict = customDictMap.get(dict);
            return customDict.query(param);
        }else{
            CustomDict customDict = null;
            // Only the first bean with a matching annotation is used and cached; beans without the
            // annotation are ignored.
            List<CustomDict> beans = SpringBeanFactory.getBeansByType(CustomDict.class);
            for(CustomDict bean : beans){
                CustomDictAnnotation customDictAnnotation = bean.getClass().getAnnotation(CustomDictAnnotation.class);
                if(customDictAnnotation == null){
                    continue;
                }
                String annotationName = customDictAnnotation.value();
                if(annotationName.equals(dict)){
                    customDictMap.put(annotationName,bean);
                    customDict = bean;
                    break;
                }
            }
            if(customDict == null){
                // Unknown names are not cached, so every such request rescans the beans and throws
                // again.
                throw new RuntimeException("没有定义"+dict+"字典值");
            }
            return customDict.query(param);
        }
    }
}
