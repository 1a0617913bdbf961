// Stand-in server: StandinServicesManager of the in-memory Paper stand-in; not the real server.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

// Nothing is registered by default, so no economy is found unless a test registers one.
public class StandinServicesManager implements ServicesManager {
    private final List<RegisteredServiceProvider<?>> providers = new ArrayList<>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        providers.sort(Comparator.naturalOrder());
    }

    public void unregisterAll(Plugin plugin) {
        providers.removeIf(p -> p.getPlugin() == plugin);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        for (RegisteredServiceProvider<?> p : providers) {
            if (p.getService() == service) return (RegisteredServiceProvider<T>) p;
        }
        return null;
    }
}
