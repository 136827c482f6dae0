/*
 * Runs the built plugin jar in StandInServer and checks, after one right-click interaction, what
 * is dropped, what the inventory keeps and what the player is told.
 */
package org.ixrirel.weHateOurPlayers;

import static org.bukkit.Material.DIAMOND;
import static org.bukkit.Material.TNT;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.bukkit.ChatColor;
import org.bukkit.inventory.ItemStack;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WeHateOurPlayersIT {

    @Rule
    public TemporaryFolder plugins = new TemporaryFolder();

    @Before
    public void copyJar() throws Exception {
        // A fresh temporary folder per test means a config written by one test never reaches
        // another.
        Files.copy(Paths.get("target/WeHateOurPlayers-1.0.jar"), plugins.getRoot().toPath().resolve("WeHateOurPlayers.jar"));
    }

    @Test
    public void defaultLimitsDropTheExcessFromTheFirstStacks() {
        StandInServer server = new StandInServer(plugins.getRoot());
        server.interact(false, new ItemStack(TNT, 16));
        // Worked: 90 diamonds across both damage values; the asserts expect 64 kept and the 26
        // excess taken from the earliest stacks, 10 then 16.
        server.interact(false, new ItemStack(DIAMOND, 10, (short) 1), new ItemStack(DIAMOND, 40, (short) 1), new ItemStack(DIAMOND, 40));
        assertEquals(Arrays.asList(new ItemStack(DIAMOND, 10, (short) 1), new ItemStack(DIAMOND, 16, (short) 1)), server.dropped);
        // The TNT slot is cleared without appearing in dropped.
        assertEquals("[null, ItemStack{DIAMOND x 24}, ItemStack{DIAMOND x 40}]", Arrays.toString(server.kept));
        assertEquals("[" + ChatColor.RED + "Excess items have been removed to comply with server limits.]", server.told.toString());
    }

    @Test
    public void operatorsAreExemptOnlyWhileIgnoreOpsIsTrue() throws Exception {
        StandInServer server = new StandInServer(plugins.getRoot());
        server.interact(true, new ItemStack(DIAMOND, 70));
        assertEquals("[]", server.dropped.toString());
        // Files.write creates no directories, so the first server must already have made the
        // WeHateOurPlayers folder.
        Files.write(plugins.getRoot().toPath().resolve("WeHateOurPlayers/config.yml"),
                "ignore-ops: false\nitem-limits:\n  NO_SUCH_ITEM: 1\n  DIAMOND: 64\n  TNT: 16\n".getBytes());
        server = new StandInServer(plugins.getRoot());
        server.interact(true, new ItemStack(DIAMOND, 70), new ItemStack(TNT, 20));
        // Expected drops: 6 diamonds over 64 and 4 TNT over 16.
        assertEquals(2, server.dropped.size());
        assertEquals(1, server.told.size());
    }
}
