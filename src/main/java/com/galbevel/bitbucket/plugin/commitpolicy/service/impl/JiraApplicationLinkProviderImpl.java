/*
 * Looks up Jira-type application links through the ApplicationLinkService: all of them as a new
 * list, the one whose id text matches a given string, or the first one the service yields. Each
 * method queries the service again, and the provider caches no links.
 */
package com.galbevel.bitbucket.plugin.commitpolicy.service.impl;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.fugue.Iterables;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.galbevel.bitbucket.plugin.commitpolicy.service.JiraApplicationLinkProvider;

import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class JiraApplicationLinkProviderImpl implements JiraApplicationLinkProvider {

    @ComponentImport
    private ApplicationLinkService applicationLinkService;

    @Inject
    public JiraApplicationLinkProviderImpl(ApplicationLinkService applicationLinkService) {
        this.applicationLinkService = applicationLinkService;
    }

    @Override
    public List<ApplicationLink> getLinks() {
        return Lists.newArrayList(applicationLinkService.getApplicationLinks(JiraApplicationType.class));
    }

    @Override
    public ApplicationLink getLinkById(final String id) {
        final Iterable<ApplicationLink> applicationLinks = applicationLinkService.getApplicationLinks(JiraApplicationType.class);

        return Iterables.findFirst(applicationLinks, new Predicate<ApplicationLink>() {
            @Override
            public boolean apply(@Nullable ApplicationLink applicationLink) {
                // The null check lets the predicate accept null elements. Ids are compared by
                // their toString form, so callers pass the id as text. When nothing matches,
                // getOrNull turns the empty result into null.
                return applicationLink != null && id.equals(applicationLink.getId().toString());
            }
        }).getOrNull();
    }

    @Override
    public ApplicationLink getDefaultAppLink() {
        final Iterable<ApplicationLink> applicationLinks = applicationLinkService.getApplicationLinks(JiraApplicationType.class);
        // The default is whichever Jira link the service yields first, or null when there are
        // none.
        return Iterables.first(applicationLinks).getOrNull();
    }
}
