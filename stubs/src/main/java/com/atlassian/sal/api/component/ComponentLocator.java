// Stand-in for the SAL API type, written from the commit policy plugin's calls.
package com.atlassian.sal.api.component;

/**
 * Static access to the host's components; the host sets the locator it answers from.
 */
public abstract class ComponentLocator {

    private static ComponentLocator componentLocator;

    public static void setComponentLocator(ComponentLocator locator) {
        componentLocator = locator;
    }

    /**
     * @return the host's component of that type, or null when there is no locator
     */
    public static <T> T getComponent(Class<T> type) {
        return componentLocator != null ? componentLocator.getComponentInternal(type) : null;
    }

    protected abstract <T> T getComponentInternal(Class<T> type);
}
