// Stand-in server: StandinPluginManager of the in-memory Paper stand-in; not the real server.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

// Finds @EventHandler methods by reflection. callEvent runs every handler whose parameter type the event is an
// instance of (so EntityDamageEvent handlers get EntityDamageByEntityEvent), LOWEST to MONITOR, registration order
// within a priority, skipping ignoreCancelled handlers once the event is cancelled. A handler that throws is logged
// (as Bukkit does) and recorded in StandinServer.getErrors(); the others still run.
public class StandinPluginManager implements PluginManager {
    private final StandinServer server;
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Plugin> plugins = new ArrayList<>();

    record Handler(Plugin plugin, Listener listener, Method method, Class<?> eventType, EventPriority priority, boolean ignoreCancelled) {
    }

    public StandinPluginManager(StandinServer server) {
        this.server = server;
    }

    void addPlugin(Plugin plugin) {
        plugins.add(plugin);
    }

    void removePlugin(Plugin plugin) {
        plugins.remove(plugin);
        handlers.removeIf(h -> h.plugin == plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>();
        List<Method> declared = new ArrayList<>(List.of(listener.getClass().getDeclaredMethods()));
        // Methods are sorted by name, so the handlers of one listener are registered, and run
        // within a priority, in alphabetical order; Bukkit takes them in the order reflection
        // returns them, which is not defined.
        declared.sort(Comparator.comparing(Method::getName));
        methods.addAll(declared);
        List<Method> pub = new ArrayList<>(List.of(listener.getClass().getMethods()));
        pub.sort(Comparator.comparing(Method::getName));
        methods.addAll(pub);
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                server.log(java.util.logging.Level.SEVERE, plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + m.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], eh.priority(), eh.ignoreCancelled()));
        }
    }

    @Override
    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler h : handlers) {
            // Matching is by instanceof on the parameter type alone; Bukkit instead looks up the
            // static getHandlerList of that type or a superclass and refuses at registration an
            // event class that has none.
            if (h.eventType.isInstance(event)) matching.add(h);
        }
        matching.sort(Comparator.comparingInt(h -> h.priority.getSlot()));
        for (Handler h : matching) {
            if (!h.plugin.isEnabled()) continue;
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException ex) {
                server.error("Could not pass event " + event.getEventName() + " to " + h.plugin.getDescription().getFullName(), ex.getCause());
            } catch (IllegalAccessException ex) {
                server.error("Could not pass event " + event.getEventName() + " to " + h.plugin.getDescription().getFullName(), ex);
            }
        }
    }
}
