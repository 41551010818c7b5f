// Stand-in for the soy renderer API type, written from the commit policy plugin's calls.
package com.atlassian.soy.renderer;

import java.util.Map;

/**
 * Renders a soy template of a plugin's web-resource module ("plugin key:module key").
 */
public interface SoyTemplateRenderer {

    void render(Appendable appendable, String completeModuleKey, String templateName, Map<String, Object> data) throws SoyException;
}
