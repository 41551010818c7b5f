/*
 * Renders the getting-started Soy template as HTML for request paths of the form
 * prefix/project/[repo/]page. doGet splits the path info and answers 404 below three segments. It
 * reads the project key and optional repository slug counting back from the last segment, and
 * flags the exact admin path. render then writes the template with those values, turning renderer
 * failures into IOException or ServletException.
 */
package com.galbevel.bitbucket.plugin.commitpolicy.web.servlet;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Servlet for viewing static page that provides users with getting start instruction of this plugin
 *
 * URL path: /<prefix>/<projectKey>/[<repoSlug>/]<page>
 *
 */
@Component("ViewStaticPageServlet")
public class ViewStaticPageServlet extends HttpServlet {

    private final SoyTemplateRenderer soyTemplateRenderer;

    @Autowired
    public ViewStaticPageServlet(@ComponentImport SoyTemplateRenderer soyTemplateRenderer) {
        this.soyTemplateRenderer = soyTemplateRenderer;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // getPathInfo may be null; defaultString turns that into an empty string, whose split
        // yields one segment and so a 404.
        String pathInfo = StringUtils.defaultString(StringUtils.stripStart(request.getPathInfo(), "/"));

        List<String> components = Arrays.asList(pathInfo.split("/"));
        if (components.size() < 3) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        String templateName = "com.galbevel.bitbucket.gettingStarted";
        // Segments count back from the page name: "p/PROJ/repo/page" gives project PROJ and slug
        // repo, while "p/PROJ/page" gives PROJ and an empty slug. Any path of four or more
        // segments is read as having a repository.
        String projectKey = components.size() > 3 ? components.get(components.size() - 3) : components.get(components.size() - 2);
        String repoSlug = components.size() > 3 ? components.get(components.size() - 2) : "";
        // This path has three segments, so its project key is "admin" and its slug empty.
        boolean isAdminPage = "commit-policy/admin/getting-started".equals(pathInfo);
        render(response, templateName, ImmutableMap.<String, Object>of(
                "projectKey", projectKey,
                "repoSlug", repoSlug,
                "isAdminPage", isAdminPage
        ));
    }

    private void render(HttpServletResponse response, String templateName, Map<String, Object> data)
            throws IOException, ServletException {
        // Set before getWriter so the writer uses UTF-8.
        response.setContentType("text/html;charset=UTF-8");
        try {
            soyTemplateRenderer.render(
                    response.getWriter(),
                    "com.galbevel.bitbucket.plugin.commitpolicy:getting-started-soy-resource",
                    templateName,
                    data
            );
        } catch (SoyException e) {
            // An I/O failure underneath the renderer is rethrown as itself; anything else is
            // wrapped.
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            throw new ServletException(e);
        }
    }
}
