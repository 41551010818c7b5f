// Stand-in for Bitbucket's plugin system reading a plugin's atlassian-plugin.xml: its modules by type and key.
package com.galbevel.standin.bitbucket;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The atlassian-plugin.xml on the class path.
 */
public class PluginDescriptor {

    private final Document document;

    public PluginDescriptor() {
        try (InputStream in = PluginDescriptor.class.getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
            if (in == null) {
                throw new IllegalStateException("No atlassian-plugin.xml on the class path: build the plugin first");
            }
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (Exception ex) {
            throw new IllegalStateException(String.format("Failed to read atlassian-plugin.xml: %s", ex.getMessage()), ex);
        }
    }

    public String getPluginKey() {
        return document.getDocumentElement().getAttribute("key");
    }

    /**
     * @return the elements of that name, such as the modules of a type or the children of a module
     */
    public static List<Element> elements(Element parent, String name) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    public List<Element> modules(String type) {
        return elements(document.getDocumentElement(), type);
    }

    /**
     * @return the text of the first child element of that name
     */
    public static String text(Element parent, String name) {
        List<Element> children = elements(parent, name);
        if (children.isEmpty()) {
            throw new IllegalStateException(String.format("<%s> has no <%s>", parent.getTagName(), name));
        }
        return children.get(0).getTextContent().trim();
    }

    public Element module(String type, String key) {
        for (Element module : modules(type)) {
            if (key == null || key.equals(module.getAttribute("key"))) {
                return module;
            }
        }
        throw new IllegalStateException(String.format("atlassian-plugin.xml has no %s module %s", type, key == null ? "" : key));
    }
}
