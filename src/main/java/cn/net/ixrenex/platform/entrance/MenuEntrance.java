/*
 * Serves a menu entry as a page: view loads the sys_menus row by id, copies the menu's JSON
 * parameters into the model, normalizes its url and then picks a renderer. A url listed in
 * PLATFORM_HTML is read from a classpath HTML template, unless the application name is "autocode".
 * Menus whose internalOrExternal is "0" render page HTML fetched from acWebClient in the dev
 * profile, or from the published page version in the database otherwise; both kinds go through
 * AutoCodeThymeleaf. Other types use the url as a Spring view name, except type "2", which gets no
 * view.
 */
package cn.net.ixrenex.platform.entrance;

import cn.hutool.core.util.StrUtil;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.platform.config.SpringProfileConfig;
import cn.net.ixrenex.platform.design.handle.AutoCodeHandle;
import cn.net.ixrenex.platform.design.webclient.AcWebClient;
import cn.net.ixrenex.platform.viewEngine.AutoCodeThymeleaf;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

/** 菜单入口类 */
@Controller
@RequestMapping(value = "platform/entrance")
public class MenuEntrance {
    private final Dao dao;
    private final SpringProfileConfig profileConfig;
    private final AcWebClient acWebClient;
    /**
     * Normalized menu urls whose templates live under html/ on the classpath; filled once in the
     * static block and only read afterwards.
     */
    private static final List<String> PLATFORM_HTML = new ArrayList<>();

    static {
        PLATFORM_HTML.add("platformDict/index");
        PLATFORM_HTML.add("platformTable/index");
        PLATFORM_HTML.add("platformFunction/index");
        PLATFORM_HTML.add("platformFunction/releaseLog");
        PLATFORM_HTML.add("platformSetting/index");
        PLATFORM_HTML.add("platformSetting/online");
        PLATFORM_HTML.add("platformSetting/email");
        PLATFORM_HTML.add("platformMenus/index");
        PLATFORM_HTML.add("platformMenus/appIndex");
        PLATFORM_HTML.add("platformMenus/sysOrgan");
        PLATFORM_HTML.add("platformQbe/index");
        PLATFORM_HTML.add("platformWorkflow/index");
        PLATFORM_HTML.add("platformWorkflow/indexOrgan");
        PLATFORM_HTML.add("platformWorkflow/auditType");
        PLATFORM_HTML.add("platformWorkflow/wfField");
        PLATFORM_HTML.add("platformWorkflow/subFlow");
        PLATFORM_HTML.add("platformWorkflow/wfPerm");
        PLATFORM_HTML.add("platformWorkflow/wfFzyQry");
        PLATFORM_HTML.add("platformExcel/index");
        PLATFORM_HTML.add("platformRestApi/index");
        PLATFORM_HTML.add("platformRestApi/client");
        PLATFORM_HTML.add("platformAssistant/assistant");
        PLATFORM_HTML.add("platformOrgan/organMenus");
        PLATFORM_HTML.add("platformRole/publicRole");
        PLATFORM_HTML.add("platformRole/index");
        PLATFORM_HTML.add("platformRole/ugroup");
        PLATFORM_HTML.add("platformDingTalk/config");
    }

    /**
     * Separate Dao bean qualified as dictDao, used only to read published page HTML, while dao
     * reads the menu table.
     */
    private final Dao dictDao;

    public MenuEntrance(Dao dao, SpringProfileConfig profileConfig, AcWebClient acWebClient, @Qualifier(value = "dictDao") Dao dictDao) {
        this.dao = dao;
        this.profileConfig = profileConfig;
        this.acWebClient = acWebClient;
        this.dictDao = dictDao;
    }

    /** 菜单视图显示
     * @param menuId 菜单ID
     * @return ModelAndView 数据
     */
    @RequestMapping(value = "{menuId}")
    public ModelAndView view(@PathVariable String menuId) throws IOException {
        ModelAndView mav = new ModelAndView();

        // 通过menuId 查询菜单信息
        JSONObject menu = dao.queryJSON("select * from sys_menus where id=?", menuId);
        // A menu id with no matching row stops the request with a RuntimeException; a missing url
        // does the same below.
        if (menu.isEmpty()) {
            throw new RuntimeException("菜单信息错误！");
        }

        // 解析菜单的参数信息，正常应该是JSON对象，如果解析出错，那么参数就为空了...
        String paramStr = menu.getString("menuParam");
        JSONObject params = new JSONObject();
        // A blank or unparsable menuParam leaves params empty, so no model attributes are added
        // and the page still renders.
        if (StrUtil.isNotBlank(paramStr)) {
            try {
                params = JSON.parseObject(paramStr);
            } catch (Exception ignored) {
            }
        }

        // Each top-level parameter key becomes a model attribute of the same name for the
        // template.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            mav.addObject(entry.getKey(), entry.getValue());
        }

        // 获取菜单的URL信息，如果不存在，那么就是错误信息，应该直接抛出的...
        String url = menu.getString("url");
        if (url == null || url.isBlank()) {
            throw new RuntimeException("没有维护菜单URL信息！");
        }
        // url地址预处理
        url = url.replace("\\", "/");
        if (url.charAt(0) == '/') {
            url = url.substring(1);
        }
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        // 平台内置页面（非 autocode 应用时）直接读取类路径下的 html 模板
        if (PLATFORM_HTML.contains(url) && !AutoCodeHandle.getAppName().trim().equals("autocode")) {
            ClassLoader classLoader = MenuEntrance.class.getClassLoader();
            byte[] bytes;
            // The template path is "html/" plus the url plus ".html". It is read fully as UTF-8
            // and rendered by AutoCodeThymeleaf rather than through a named view.
            try (InputStream inputStream = classLoader.getResourceAsStream("html/" + url + ".html")) {
                bytes = inputStream.readAllBytes();
            }
            String html = new String(bytes, StandardCharsets.UTF_8);

            // 内容渲染引擎
            View view = new AutoCodeThymeleaf(html);
            mav.setView(view);
        } else {
            String internalOrExternal = menu.getString("internalOrExternal");
            if ("0".equals(internalOrExternal)) {
                // 类型为 0 时，使用/分割成 categoryCode 和 code，获取页面内容
                String[] paths = url.split("/");
                String html;

                // In the dev profile the page comes from acWebClient. Otherwise the HTML is
                // selected from the ac_page_versions row whose version equals the version
                // currently set on the ac_page row.
                if (profileConfig.getProfile().equals("dev")) {
                    JSONObject param = new JSONObject();
                    param.put("categoryCode", paths[0]);
                    param.put("code", paths[1]);
                    html = acWebClient.pageView(param);
                } else {
                    html = dictDao.queryValue("select ac_page_versions.html from ac_page,ac_page_versions where ac_page.id=ac_page_versions.page_id and ac_page.version=ac_page_versions.version and category_code=? and code=?", String.class, paths[0], paths[1]);
                }

                // 内容渲染引擎
                View view = new AutoCodeThymeleaf(html);
                mav.setView(view);
            } else if (!"2".equals(internalOrExternal)) {
                // 其他类型直接使用 url 作为视图名
                mav.setViewName(url);
            }
        }

        // For type "2" the ModelAndView is returned with neither a view nor a view name; every
        // other branch has set one above.
        return mav;
    }
}
