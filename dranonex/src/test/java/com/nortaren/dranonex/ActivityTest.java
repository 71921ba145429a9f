/*
 * Fires Bukkit events at a TestServer built in a temporary folder and checks which chunks the
 * plugin then reports as marked. One test covers block place and break with the default range. The
 * other checks which player actions mark the chunk of the entity, item or container they touch,
 * and which actions by non-players do not. The world field is set inside each test before at() is
 * called.
 */
package com.nortaren.dranonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ActivityTest {

    @TempDir
    Path dir;

    private World world;

    /** The middle of chunk (x, 0). */
    private Location at(int chunkX) {
        // Block x chunkX * 16 + 8 lies in chunk chunkX: chunkX 10 gives block 168, and 168 / 16 =
        // 10.
        return new Location(world, chunkX * 16 + 8, 64, 8);
    }

    @Test
    void blockPlaceAndBreakMarkTheChunksInRange() throws Exception {
        try (TestServer server = new TestServer(dir, null)) {
            world = server.world("world");
            PluginManager events = server.server.getPluginManager();
            // With the default range of one chunk, a place in chunk 0 marks the 3 by 3 square from
            // -1 to 1, hence the nine marks counted below.
            events.callEvent(new BlockPlaceEvent(new Block(at(0))));
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    assertTrue(server.marked(world, x, z));
                }
            }
            assertFalse(server.marked(world, 2, 0));
            assertEquals(9, server.plugin.statistics.forceSaveMarked.get());

            // Block x -17 lies in chunk -2; a cancelled break marks nothing.
            BlockBreakEvent cancelled = new BlockBreakEvent(new Block(new Location(world, -17, 64, 8)));
            cancelled.setCancelled(true);
            events.callEvent(cancelled);
            // Chunk -2 with range one would mark -3 to -1, so an unmarked -3 shows the cancelled
            // break was ignored.
            assertFalse(server.marked(world, -3, 0));
            events.callEvent(new BlockBreakEvent(new Block(new Location(world, -17, 64, 8))));
            assertTrue(server.marked(world, -3, 0));
            // -17 >> 4 is -2, so the range ends at -3 and chunk -4 stays unmarked.
            assertFalse(server.marked(world, -4, 0));
        }
    }

    @Test
    void playersMarkByHittingPickingUpDroppingAndOpeningOthersDoNot() throws Exception {
        try (TestServer server = new TestServer(dir, null)) {
            world = server.world("world");
            PluginManager events = server.server.getPluginManager();
            Player player = new Player("p", at(0));
            // The chunk of the entity hit is marked, not the attacker's: chunk 0, where the player
            // stands, is still unmarked at the end.
            events.callEvent(new EntityDamageByEntityEvent(player, new Entity(at(10))));
            // A projectile counts for the player who shot it, while a plain entity hitting
            // something marks nothing.
            events.callEvent(new EntityDamageByEntityEvent(new Projectile(at(0), player), new Entity(at(12))));
            events.callEvent(new EntityDamageByEntityEvent(new Entity(at(0)), new Entity(at(14))));
            events.callEvent(new EntityPickupItemEvent(player, new Item(at(16))));
            // A pickup by a non-player leaves chunk 18 unmarked.
            events.callEvent(new EntityPickupItemEvent(new Entity(at(18)), new Item(at(18))));
            events.callEvent(new PlayerDropItemEvent(player, new Item(at(20))));
            Location chestAt = at(22);
            // The lambda gives the chest only a location.
            Container chest = () -> chestAt;
            events.callEvent(new InventoryOpenEvent(player, () -> chest));
            // The halves of this double chest stand in chunks 24 and 25.
            Location leftAt = new Location(world, 24 * 16 + 15, 64, 8);
            Location rightAt = new Location(world, 25 * 16, 64, 8);
            Container left = () -> leftAt;
            Container right = () -> rightAt;
            // Both halves of a double chest are marked, even though they sit on either side of the
            // chunk border between x 399 and x 400.
            events.callEvent(new InventoryOpenEvent(player, () -> new DoubleChest(left, right)));

            assertTrue(server.marked(world, 10, 0));
            assertTrue(server.marked(world, 12, 0));
            assertFalse(server.marked(world, 14, 0));
            assertTrue(server.marked(world, 16, 0));
            assertFalse(server.marked(world, 18, 0));
            assertTrue(server.marked(world, 20, 0));
            assertTrue(server.marked(world, 22, 0));
            assertTrue(server.marked(world, 24, 0));
            assertTrue(server.marked(world, 25, 0));
            assertFalse(server.marked(world, 0, 0));
        }
    }
}
