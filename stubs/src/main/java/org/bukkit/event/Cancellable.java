// Stand-in of Paper 1.21.1's org.bukkit.event.Cancellable (only what TelbeZa calls); not the real API.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
}
