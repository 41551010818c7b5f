// Stand-in for the process utilities type, written from the commit policy plugin's calls.
package com.atlassian.utils.process;

/**
 * Watches a running process; output handlers are given one.
 */
public interface Watchdog {
}
