// Stand-in of Paper 1.21.1's org.bukkit.event.Event (only what TelbeZa calls); not the real API.
package org.bukkit.event;

public abstract class Event {
    private String name;

    public String getEventName() {
        if (name == null) name = getClass().getSimpleName();
        return name;
    }
}
