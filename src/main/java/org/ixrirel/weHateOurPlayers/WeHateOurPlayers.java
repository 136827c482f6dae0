/*
 * Caps how many of each configured material a player may carry. On enable it writes the default
 * config, loads the limits into a material-to-count map and registers itself for interact events.
 * Each interaction by a player who is not exempt recounts every limited material across the
 * inventory, drops any surplus at the player's feet and sends one message if anything was dropped.
 * loadConfig rebuilds the map and flags, which the event path then reads.
 */
package org.ixrirel.weHateOurPlayers;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public final class WeHateOurPlayers extends JavaPlugin implements Listener {

    /**
     * Holds only config keys that resolved to a material; each value is the most a player keeps of
     * it, summed over all slots.
     */
    private final Map<Material, Integer> itemLimits = new HashMap<>();
    private boolean debug;
    private boolean ignoreOps;
    private String excessRemovedMessage;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        loadConfig();
        getServer().getPluginManager().registerEvents(this, this);
    }

    private void loadConfig() {
        saveDefaultConfig();
        reloadConfig();
        debug = getConfig().getBoolean("debug", false);
        ignoreOps = getConfig().getBoolean("ignore-ops", true);
        excessRemovedMessage = ChatColor.translateAlternateColorCodes('&',
                getConfig().getString("excess-removed-message", "&cExcess items have been removed to comply with server limits."));

        itemLimits.clear();
        // Expects an item-limits section. Keys must match a material name exactly, and a key that
        // doesn't is only warned about and skipped.
        for (String key : getConfig().getConfigurationSection("item-limits").getKeys(false)) {
            Material material = Material.getMaterial(key);
            if (material != null) {
                int limit = getConfig().getInt("item-limits." + key);
                itemLimits.put(material, limit);
                if (debug) {
                    getLogger().info("Loaded limit for " + key + ": " + limit);
                }
            } else {
                getLogger().warning("Unknown material in config: " + key);
            }
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        // Operators are exempt only when ignore-ops is enabled
        if (!ignoreOps || !player.isOp()) {
            enforceItemLimits(player);
        }
    }

    private void enforceItemLimits(Player player) {
        boolean droppedItems = false;

        for (Map.Entry<Material, Integer> entry : itemLimits.entrySet()) {
            Material material = entry.getKey();
            int limit = entry.getValue();
            int count = countItem(player, material);

            // For example, a limit of 64 with 100 carried passes 36 to dropExcessItems.
            if (count > limit) {
                dropExcessItems(player, material, count - limit);
                droppedItems = true;
                if (debug) {
                    getLogger().info("Dropped excess " + material + " from " + player.getName() + ". Had: " + count + ", Limit: " + limit);
                }
            }
        }

        if (droppedItems) {
            player.sendMessage(excessRemovedMessage);
        }
    }

    private int countItem(Player player, Material material) {
        int count = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == material) {
                count += item.getAmount();
            }
        }
        return count;
    }

    private void dropExcessItems(Player player, Material material, int excessAmount) {
        ItemStack[] contents = player.getInventory().getContents();
        // Walks slots in inventory order, so earlier stacks are taken first, and stops once no
        // surplus remains.
        for (int i = 0; i < contents.length && excessAmount > 0; i++) {
            ItemStack item = contents[i];
            if (item != null && item.getType() == material) {
                // With a surplus of 36 and stacks of 20 then 64, the 20 is removed whole, which
                // leaves 16. The 64 then shrinks to 48, and a clone of 16 is dropped.
                if (item.getAmount() <= excessAmount) {
                    excessAmount -= item.getAmount();
                    contents[i] = null;
                    dropItem(player, item);
                } else {
                    item.setAmount(item.getAmount() - excessAmount);
                    // The clone is made after shrinking, so it keeps the item's data, and its
                    // amount is then set to the remaining surplus.
                    ItemStack drop = item.clone();
                    drop.setAmount(excessAmount);
                    dropItem(player, drop);
                    excessAmount = 0;
                }
            }
        }
        // Writes the edited array back to the inventory, then resyncs the client's view.
        player.getInventory().setContents(contents);
        player.updateInventory();
    }

    private void dropItem(Player player, ItemStack item) {
        // Sets the dropped entity's velocity to a slight upward push.
        player.getWorld().dropItemNaturally(player.getLocation(), item)
                .setVelocity(new Vector(0, 0.2, 0));
    }
}
