// Stand-in for the Bukkit/Paper server (not the real one).
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** Calls the @EventHandler methods whose parameter is exactly the event's class, by priority. */
final class Events implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority) {}

    private final Map<Class<?>, List<Handler>> handlers = new ConcurrentHashMap<>();

    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, whereas Bukkit also registers non-public @EventHandler
        // methods declared in the listener's class.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1) continue;
            m.setAccessible(true);
            List<Handler> list = new ArrayList<>(handlers.getOrDefault(m.getParameterTypes()[0], List.of()));
            list.add(new Handler(plugin, listener, m, h.priority()));
            list.sort(Comparator.comparing(Handler::priority));
            handlers.put(m.getParameterTypes()[0], List.copyOf(list));
        }
    }

    void call(Object event) {
        // Unlike Bukkit, a synchronous event may be fired here off the main thread.
        for (Handler h : handlers.getOrDefault(event.getClass(), List.of())) {
            if (!h.plugin.isEnabled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + h.method.getName() + ": " + e.getCause(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
