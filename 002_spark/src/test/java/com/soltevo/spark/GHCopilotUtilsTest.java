/*
 * Runs GHCopilotUtils.main against a gh command on PATH that hands its arguments to stubs/gh. The
 * test captures standard output and checks Copilot's question and the echoed shell suggestion.
 */
package com.soltevo.spark;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class GHCopilotUtilsTest {

    @Test
    void mainAnswersCopilotsQuestionAndEchoesTheSuggestion() throws Exception {
        var gh = Stubs.onPath("gh", "exec " + Stubs.ROOT.resolve("stubs/gh") + " \"$@\"");
        var out = new ByteArrayOutputStream();
        var stdout = System.out;
        // autoflush puts each println into the buffer at once, so the polling loop can see it.
        System.setOut(new PrintStream(out, true));
        try {
            GHCopilotUtils.main(new String[0]);
            // Polls up to 50 times 100 ms, about five seconds, because the answer may arrive after
            // main returns.
            for (int i = 0; i < 50 && !out.toString().contains("sum of prices"); i++) {
                Thread.sleep(100);
            }
        } finally {
            // Standard output is restored and gh removed even when main throws.
            System.setOut(stdout);
            Files.delete(gh);
        }
        assertTrue(out.toString().contains("? What kind of command can I help you with?"), out.toString());
        assertTrue(out.toString().contains("Suggestion (generic shell command):\n\n  sh -c '# I need sql for the sum of prices of all products in the database'"), out.toString());
    }
}
