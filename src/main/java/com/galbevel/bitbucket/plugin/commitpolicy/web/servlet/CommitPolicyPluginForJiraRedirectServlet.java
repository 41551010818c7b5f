/*
 * Sends a GET request on to a page of a linked remote site. The appLinkId parameter selects an
 * application link through the injected provider, and the relativeUrl parameter is appended to
 * that link's display URL before the client is redirected. keepsDisplayUrlAuthority first answers
 * 400 for any relative part that could run into the host portion of the display URL.
 */
package com.galbevel.bitbucket.plugin.commitpolicy.web.servlet;

import com.galbevel.bitbucket.plugin.commitpolicy.service.JiraApplicationLinkProvider;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

/**
 * In order to provide a consistent UX for commit policy plugin for JIRA pages,
 * a servlet is used as the target that does URL computation to navigate to the
 * remote JIRA site.
 *
 */
@Component
public class CommitPolicyPluginForJiraRedirectServlet extends HttpServlet {

    private JiraApplicationLinkProvider jiraApplicationLinkProvider;


    @Inject
    public CommitPolicyPluginForJiraRedirectServlet(JiraApplicationLinkProvider jiraApplicationLinkProvider) {
        this.jiraApplicationLinkProvider = jiraApplicationLinkProvider;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String relativeUrl = StringUtils.defaultIfBlank(request.getParameter("relativeUrl"), "");
        String appLinkId = StringUtils.defaultIfBlank(request.getParameter("appLinkId"), "");
        // String.valueOf turns a null display URL into the text "null" instead of failing here.
        String displayUrl = String.valueOf(jiraApplicationLinkProvider.getLinkById(appLinkId).getDisplayUrl());
        if (!keepsDisplayUrlAuthority(displayUrl, relativeUrl)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        String absoluteUrl = displayUrl + relativeUrl;
        response.sendRedirect(absoluteUrl);
    }

    private static boolean keepsDisplayUrlAuthority(String displayUrl, String relativeUrl) {
        return relativeUrl.isEmpty()
                || displayUrl.endsWith("/")
                || relativeUrl.startsWith("/")
                || relativeUrl.startsWith("?")
                || relativeUrl.startsWith("#");
    }
}
