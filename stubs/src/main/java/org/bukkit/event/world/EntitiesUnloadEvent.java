// Stand-in of Paper 1.21.1's org.bukkit.event.world.EntitiesUnloadEvent (only what TelbeZa calls); not the real API.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

// Paper's extends ChunkEvent and also takes the Chunk; TelbeZa never reads it, so it is left out.
public class EntitiesUnloadEvent extends Event {
    private final List<Entity> entities;

    public EntitiesUnloadEvent(List<Entity> entities) {
        this.entities = entities;
    }

    public List<Entity> getEntities() {
        return entities;
    }
}
