// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.setting;

import java.util.Map;

/**
 * The values of a settings form.
 */
public interface Settings {

    Map<String, Object> asMap();
}
