/*
 * Builds the list of URL patterns the login interceptor skips, from three sources: a hard-coded
 * list, the uri column of the autocode_exclude_path table, and a custom list handed in through
 * config. init runs once, when WebConfigurer registers the interceptor. A config call therefore
 * has to happen before that registration to take effect, and table rows added later are not seen
 * until the next start. The table query fetches a Dao through SpringBeanFactory, so that factory
 * must be able to supply one at registration time.
 */
package cn.net.ixrenex.platform.config;

import cn.net.ixrenex.core.factory.SpringBeanFactory;
import cn.net.ixrenex.dbManager.Dao;

import java.util.ArrayList;
import java.util.List;

import org.springframework.web.servlet.config.annotation.InterceptorRegistration;

public class PlatFormExcludePath {

    /**
     * 自定义路径
     */
    private static List<String> excludePath = new ArrayList<>();

    protected static void init(InterceptorRegistration ir) {
        List<String> path1 = staticPath();
        List<String> path2 = dynamicPath();
        // path1 is a new list, so addAll changes only this local list. Duplicate patterns are
        // kept.
        path1.addAll(path2);
        // 自定义路径
        path1.addAll(excludePath);
        ir.excludePathPatterns(path1);
    }

    public static void config(List<String> excludePath) {
        // Passing null would make init fail at addAll.
        PlatFormExcludePath.excludePath = excludePath;
    }

    /**
     * 静态配置路径，或者硬编码路径
     */
    private static List<String> staticPath() {
        List<String> irs = new ArrayList<>();
        // Excluding "/" lets the root view set up in WebConfigurer render without a token.
        irs.add("/");
        irs.add("/favicon.ico");
        irs.add("/doc.html");
        irs.add("/css/**");
        irs.add("/js/**");
        irs.add("/file/**");
        irs.add("/img/**");
        irs.add("/links/**");
        irs.add("/templates/favicon.ico");
        irs.add("/error");
        irs.add("/platform/main");
        irs.add("/platform/forLogin");
        irs.add("/platform/login");
        irs.add("/mobilePlatform/login");
        irs.add("/platform/relogin");
        irs.add("/platform/phoneRegister");
        irs.add("/platform/emailRegister");
        irs.add("/platform/registerSuccess");
        irs.add("/platform/operSuccess");
        irs.add("/platform/retrievePassword");
        irs.add("/platform/phoneRetrievePassword");
        irs.add("/platform/randomImage/*");
        irs.add("/platform/showXieYi");
        irs.add("/autocode/fileProvider/image/*");
        irs.add("/autocode/fileProvider/tempImage/*");
        irs.add("/platform/entrance/*");
        irs.add("/platform/page/*/*");
        irs.add("/platform/homePage");
        irs.add("/base/dev/cmpDesign/*/*");
        irs.add("/base/pagePreview/*");
        irs.add("/autocode/fileProvider/filePreview/*");
        irs.add("/autocode/fileProvider/filePreviewPdf/*");
        irs.add("/autocode/fileProvider/filePreviewMobile/*");
        irs.add("/autocode/fileProvider/previewContent/*");
        irs.add("/autocode/fileProvider/previewContentPdf/*");
        irs.add("/autocode/fileProvider/downLoad/*");
        irs.add("/autocode/fileProvider/downLoadPdf/*");
        irs.add("/notLogin/**");
        irs.add("/platform/menus/userMenusCounter");
        irs.add("/platform/dingTalk/getCorpId");
        irs.add("/platform/dingTalk/login");
        irs.add("/platform/dingTalk/pcLogin");
        irs.add("/platform/dingTalk/quickLogin");
        irs.add("/platform/dingTalk/forLogin");
        return irs;
    }


    /**
     * 动态配置系统路径
     */
    private static List<String> dynamicPath() {
        Dao dao = SpringBeanFactory.getBeanByType(Dao.class);
        // Each row adds one pattern; an empty table adds none.
        return dao.queryListValue("select uri from autocode_exclude_path", String.class);
    }
}
