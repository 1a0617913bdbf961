// Stand-in of PaperLib's io.papermc.lib.PaperLib (only what TelbeZa calls): teleports at once, returns a completed future; not the real library.
package io.papermc.lib;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public final class PaperLib {
    private PaperLib() {
    }

    public static CompletableFuture<Boolean> teleportAsync(Entity entity, Location location) {
        return CompletableFuture.completedFuture(entity.teleport(location));
    }
}
