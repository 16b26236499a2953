/*
 * Renders an ac_page directly from two path segments under platform/page, the category code and
 * then the page code. preRequest turns the request parameters into model attributes. The HTML is
 * fetched from acWebClient in the dev profile, or read from the current published version in the
 * database otherwise. The result is rendered through AutoCodeThymeleaf.
 */
package cn.net.ixrenex.platform.entrance;

import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.platform.config.SpringProfileConfig;
import cn.net.ixrenex.platform.design.webclient.AcWebClient;
import cn.net.ixrenex.platform.viewEngine.AutoCodeThymeleaf;

import com.alibaba.fastjson2.JSONObject;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

/** 页面入口类 */
@Controller
@RequestMapping(value = "platform/page")
public class PageEntrance {
    private final SpringProfileConfig profileConfig;
    private final Dao dictDao;
    private final AcWebClient acWebClient;

    public PageEntrance(SpringProfileConfig profileConfig, @Qualifier(value = "dictDao") Dao dictDao, AcWebClient acWebClient) {
        this.profileConfig = profileConfig;
        this.dictDao = dictDao;
        this.acWebClient = acWebClient;
    }

    /** ac_page 页面显示
     *
     * @param path1 第一组访问地址
     * @param path2 第二组访问地址
     * @param request HTTP 请求数据
     * @return ModelAndView 数据
     */
    @RequestMapping(value = "/{path1}/{path2}")
    public ModelAndView pathView(@PathVariable String path1, @PathVariable String path2, HttpServletRequest request) {
        ModelAndView mav = new ModelAndView();

        // 请求参数作为模型数据
        JSONObject params = preRequest(request);
        // Each request parameter is exposed to the template under its own name.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            mav.addObject(entry.getKey(), entry.getValue());
        }

        String html;
        // Any profile other than dev queries the ac_page_versions row whose version matches
        // ac_page.version for the given category code and code.
        if (profileConfig.getProfile().equals("dev")) {
            JSONObject param = new JSONObject();
            param.put("categoryCode", path1);
            param.put("code", path2);
            html = acWebClient.pageView(param);
        } else {
            html = dictDao.queryValue("select ac_page_versions.html from ac_page,ac_page_versions where ac_page.id=ac_page_versions.page_id and ac_page.version=ac_page_versions.version and category_code=? and code=?", String.class, path1, path2);
        }

        View view = new AutoCodeThymeleaf(html);
        mav.setView(view);

        return mav;
    }

    /** 预处请求，将HTTP请求参数转为JSON对象
    *
    * @param request HTTP 请求数据
    * @return 参数数据
    */
    private JSONObject preRequest(HttpServletRequest request) {
        JSONObject json = new JSONObject();
        Map<String, String[]> map = request.getParameterMap();
        for (Map.Entry<String, String[]> entry : map.entrySet()) {
            // Repeated parameters stay arrays, single ones become plain strings, and names with no
            // values are skipped. For example, ?a=1&a=2&b=3 yields a as ["1","2"] and b as "3".
            if (entry.getValue().length > 1) {
                // 2个参数及以上，直接使用数组处理了
                json.put(entry.getKey(), entry.getValue());
            } else if (entry.getValue().length == 1) {
                // 只有一个这样的参数，直接让下面使用，不用数组解析了
                json.put(entry.getKey(), entry.getValue()[0]);
            }
        }
        return json;
    }
}
