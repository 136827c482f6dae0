// Stand-in for the Minecraft server, which can't be run here: Bukkit's own plugin manager
// loads the plugins in a folder; Mockito plays the server, a player, the inventory and world.
package org.ixrirel.weHateOurPlayers;

import static org.mockito.Mockito.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;

public class StandInServer {

    private static Server server;
    public final List<ItemStack> dropped = new ArrayList<>();
    public final List<String> told = new ArrayList<>();
    public ItemStack[] kept;

    public StandInServer(File plugins) {
        if (server == null) {
            server = mock(Server.class);
            when(server.getLogger()).thenReturn(Logger.getLogger("Minecraft"));
            when(server.getUpdateFolder()).thenReturn("update");
            // ItemStack asks it whether item metas match
            when(server.getItemFactory()).thenReturn(mock(ItemFactory.class, call -> call.getArgument(0) == call.getArgument(1)));
            Bukkit.setServer(server);
        }
        HandlerList.unregisterAll();
        SimplePluginManager pluginManager = new SimplePluginManager(server, null);
        when(server.getPluginManager()).thenReturn(pluginManager);
        pluginManager.registerInterface(JavaPluginLoader.class);
        for (Plugin plugin : pluginManager.loadPlugins(plugins)) {
            pluginManager.enablePlugin(plugin);
        }
    }

    public void interact(boolean op, ItemStack... stacks) {
        kept = stacks;
        Player player = mock(Player.class, RETURNS_DEEP_STUBS);
        when(player.getName()).thenReturn("Player");
        when(player.isOp()).thenReturn(op);
        doAnswer(call -> told.add(call.getArgument(0))).when(player).sendMessage(anyString());
        PlayerInventory inventory = player.getInventory();
        when(inventory.getContents()).thenAnswer(call -> kept.clone());
        doAnswer(call -> kept = call.getArgument(0)).when(inventory).setContents(any());
        // Unlike a real world, which spawns an item entity at the location, this only records the
        // dropped stack and returns an empty Item mock.
        when(player.getWorld().dropItemNaturally(any(), any())).thenAnswer(call -> {
            dropped.add(call.getArgument(1));
            return mock(Item.class);
        });
        server.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, null, null, null));
    }

    public static void main(String[] args) {
        StandInServer stand = new StandInServer(new File(args[0]));
        ItemStack[] stacks = new ItemStack[args.length - 2];
        for (int i = 0; i < stacks.length; i++) {
            String[] item = args[i + 2].split(":");
            stacks[i] = new ItemStack(Material.valueOf(item[0]), Integer.parseInt(item[1]));
        }
        stand.interact(args[1].equals("op"), stacks);
        System.out.println("Dropped: " + stand.dropped + "\nTold: " + stand.told + "\nKept: " + Arrays.toString(stand.kept));
    }
}
