// Stand-in for Bitbucket's soy template renderer: renders, with com.google.template:soy, the soy files of a
// web-resource module of the plugin's atlassian-plugin.xml.
package com.galbevel.standin.bitbucket;

import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.template.soy.SoyFileSet;

import java.net.URL;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Renders "&lt;plugin key&gt;:&lt;web-resource key&gt;" templates as HTML.
 */
public class SoyRenderer implements SoyTemplateRenderer {

    private final PluginDescriptor descriptor;

    public SoyRenderer(PluginDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public void render(Appendable appendable, String completeModuleKey, String templateName, Map<String, Object> data) {
        try {
            String[] keys = completeModuleKey.split(":", 2);
            // Only web-resource modules from this plugin's own atlassian-plugin.xml resolve in
            // this stub; Bitbucket's renderer also takes module keys of other installed plugins.
            // Any other key ends in a SoyException.
            if (keys.length != 2 || !keys[0].equals(descriptor.getPluginKey())) {
                throw new IllegalArgumentException(String.format("No plugin module %s", completeModuleKey));
            }
            SoyFileSet.Builder files = SoyFileSet.builder();
            for (Element resource : PluginDescriptor.elements(descriptor.module("web-resource", keys[1]), "resource")) {
                if ("soy".equals(resource.getAttribute("type"))) {
                    String location = resource.getAttribute("location").replaceFirst("^/", "");
                    URL url = SoyRenderer.class.getClassLoader().getResource(location);
                    if (url == null) {
                        throw new IllegalStateException(String.format("No soy file %s", location));
                    }
                    files.add(url);
                }
            }
            files.build().compileTemplates().renderTemplate(templateName).setData(data).renderHtml(appendable).assertDone();
        } catch (Exception ex) {
            throw new SoyException(ex);
        }
    }
}
