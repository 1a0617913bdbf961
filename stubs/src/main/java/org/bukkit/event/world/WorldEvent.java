// Stand-in of Paper 1.21.1's org.bukkit.event.world.WorldEvent (only what TelbeZa calls); not the real API.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Event;

public abstract class WorldEvent extends Event {
    private final World world;

    public WorldEvent(World world) {
        this.world = world;
    }
}
