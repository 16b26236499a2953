/*
 * Renders a template whose content, not a template name, is passed to the constructor. The Spring
 * model is copied into a fresh Thymeleaf Context, processed by one static TemplateEngine shared by
 * all instances, and written to the response as UTF-8. render ignores the request and goes
 * straight to renderFragment.
 */
package cn.net.ixrenex.platform.viewEngine;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;
import org.thymeleaf.spring6.view.AbstractThymeleafView;

public class AutoCodeThymeleaf extends AbstractThymeleafView {

	private final String templateContent;
	private final static TemplateEngine viewTemplateEngine = new TemplateEngine();


	public AutoCodeThymeleaf(final String templateContent) {
		this.templateContent = templateContent;
	}

	@Override
	public void render(final Map<String, ?> model, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		renderFragment(model, response);
	}
	
	protected void renderFragment(final Map<String, ?> model, final HttpServletResponse response) throws Exception {
		final Context context = new Context();
		// A null model is allowed and leaves the context without variables.
		Map<String, Object> mergedModel = new HashMap<>(30);
		if(model!=null) {
			mergedModel.putAll(model);
		}
		
		context.setVariables(mergedModel);
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(viewTemplateEngine.process(templateContent, context));
        response.getWriter().flush();

	}

}
