/*
 * Runs the wwphysics commands as typed text through brigadier with host.command, which returns the
 * lines of feedback, and checks the text they print and the state they change. Two tests first
 * build a hull and tick it so that compartment detection has run. The ocean test swaps in a fake
 * connection on the operator to capture the payloads the command sends.
 */
package dev.belsatra.waterworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import dev.belsatra.waterworks.network.OceanStatePayload;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** /wwphysics sample typed and dispatched through brigadier. */
class PhysicsCommandTest {
    @Test
    void samplePrintsTheReadingAndRefusesABadPosition() {
        TestHost host = new TestHost();
        List<String> lines = host.command("wwphysics sample 0 64 0");
        // The first line is the position and current reading, the second the wave reading; only
        // their prefixes are checked because the numbers vary.
        assertTrue(lines.get(0).startsWith("WW Physics @ 0 64 0 | current=("), lines.get(0));
        assertTrue(lines.get(1).startsWith("WW Wave | normal=("), lines.get(1));

        // "x" is not an integer, so brigadier rejects the command before it runs and returns a
        // single parse-error line.
        List<String> error = host.command("wwphysics sample x");
        assertEquals(1, error.size());
        assertTrue(error.get(0).startsWith("Expected integer"), error.get(0));
    }

    @Test
    void oceanStormIsForcedAndSentThenHandedBack() {
        TestHost host = new TestHost();
        List<CustomPacketPayload> sent = new ArrayList<>();
        // Replaces the operator's connection so that each custom payload sent to it is recorded
        // instead of going to a client.
        host.operator.connection = packet -> {
            if (packet instanceof ClientboundCustomPayloadPacket custom) {
                sent.add(custom.payload());
            }
        };
        assertEquals(List.of("Ocean debug state forced for 60 seconds"), host.command("wwphysics ocean storm"));
        // A storm forces the target frame's energy to exactly 1.0, and the new state is pushed to
        // the player at once.
        assertTrue(sent.stream().anyMatch(p -> p instanceof OceanStatePayload state && state.frame().to().energy() == 1.0));
        assertEquals(List.of("Ocean debug state automatic"), host.command("wwphysics ocean auto"));
    }

    @Test
    void floodingCommandsReportAndSetTheVisualSync() {
        TestHost host = new TestHost();
        host.hollowShip(Blocks.STONE);
        // Ten ticks let compartment detection find the hull's single dry compartment before the
        // status report is read.
        host.tick(10);
        assertTrue(host.command("wwphysics flooding status").get(0).startsWith("WW Flooding: no active flooding compartments. Dry compartments detected=1"));
        assertEquals(List.of("WW Flooding visual quad budget set to 64 per compartment"), host.command("wwphysics flooding visuals quads 64"));
        assertEquals(List.of("WW Flooding visual sync range set to 32 blocks"), host.command("wwphysics flooding visuals range 32"));
        assertTrue(host.command("wwphysics flooding visuals").get(0).contains("quads=64 per compartment, range=32 blocks"));
        // The quad budget has a lower bound of 16, so 5 fails as a brigadier argument error.
        assertTrue(host.command("wwphysics flooding visuals quads 5").get(0).startsWith("Integer must not be less than 16, found 5"));
    }

    @Test
    void interiorReportsADryShipCell() {
        TestHost host = new TestHost();
        host.hollowShip(Blocks.STONE, 64);
        host.tick(10);
        // 0,64,0 lies inside the hull built at height 64 and 8,64,8 lies outside it, so the report
        // must flip inside from true to false.
        assertTrue(host.command("wwphysics interior 0 64 0").get(0).startsWith("WW Interior @ 0,64,0 | inside=true dry=true flooded=false"));
        assertTrue(host.command("wwphysics interior 8 64 8").get(0).startsWith("WW Interior @ 8,64,8 | inside=false"));
    }
}
