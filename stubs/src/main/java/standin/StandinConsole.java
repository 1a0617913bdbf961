// Stand-in server: StandinConsole of the in-memory Paper stand-in; not the real server.
package standin;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.ConsoleCommandSender;

// The console: an op that holds every permission whose default applies to ops; keeps what it is sent as plain text.
public class StandinConsole implements ConsoleCommandSender {
    private final StandinServer server;
    private final List<String> messages = new ArrayList<>();

    public StandinConsole(StandinServer server) {
        this.server = server;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public boolean hasPermission(String name) {
        return server.defaultPermission(name, true);
    }

    @Override
    public void sendMessage(Component message) {
        messages.add(StandinServer.plain(message));
    }

    public List<String> getMessages() {
        return messages;
    }
}
