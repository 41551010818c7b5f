/*
 * Feeds text to LastLineOutputHandler.process and checks which line getOutput keeps.
 */
package com.galbevel.bitbucket.plugin.commitpolicy.service.bitbucket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class LastLineOutputHandlerTest {

    private static LastLineOutputHandler process(String output) throws Exception {
        LastLineOutputHandler handler = new LastLineOutputHandler();
        handler.process(new ByteArrayInputStream(output.getBytes(StandardCharsets.UTF_8)));
        return handler;
    }

    @Test
    public void keepsTheLastNonBlankLineAndNoneForBlankOutput() throws Exception {
        // Trailing blank lines are skipped and the kept line is trimmed, so "  c0ffee " gives
        // c0ffee.
        assertEquals("c0ffee", process("deadbeef\n  c0ffee \n \n").getOutput().get());
        // Output made only of blank lines gives an empty result.
        assertTrue(process("\n  \n").getOutput().isEmpty());
    }
}
