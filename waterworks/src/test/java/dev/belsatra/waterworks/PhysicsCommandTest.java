package dev.belsatra.waterworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** J3: /wwphysics sample typed and dispatched through brigadier. */
class PhysicsCommandTest {
    @Test
    void samplePrintsTheReadingAndRefusesABadPosition() {
        TestHost host = new TestHost();
        List<String> lines = host.command("wwphysics sample 0 64 0");
        assertTrue(lines.get(0).startsWith("WW Physics @ 0 64 0 | current=("), lines.get(0));
        assertTrue(lines.get(1).startsWith("WW Wave | normal=("), lines.get(1));

        List<String> error = host.command("wwphysics sample x");
        assertEquals(1, error.size());
        assertTrue(error.get(0).startsWith("Expected integer"), error.get(0));
    }
}
