/*
 * Puts LoginInterceptor on every path except the patterns from PlatFormExcludePath, and maps the
 * root URL to the login view.
 */
package cn.net.ixrenex.platform.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebConfigurer implements WebMvcConfigurer {

	private final LoginInterceptor loginInterceptor;

	public WebConfigurer(LoginInterceptor loginInterceptor) {
        this.loginInterceptor = loginInterceptor;
    }

	@Override
	public void addViewControllers(ViewControllerRegistry registry) {
	    // "/" is in the exclusion list, so this view renders without a token.
	    registry.addViewController("/").setViewName("/platform/forLogin");
	}


	@Override
	public void addInterceptors(InterceptorRegistry registry) {
	    InterceptorRegistration ir = registry.addInterceptor(loginInterceptor);
        ir.addPathPatterns("/**");
        // The exclusions, including the database query, are built once, here during registration.
        PlatFormExcludePath.init(ir);
	}
}
