// Stand-in server: the start (main) of the in-memory Paper stand-in; runs TelbeZa for one player from standard input; not the real server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

// The start: one op player "Steve" on a flat stone floor. Reads standard input line by line:
//   /<command> ...   runs the command as Steve
//   click N          left-clicks raw slot N of the inventory Steve has open
//   tick N           lets N ticks pass (each other line lets 1 tick pass)
// After each line prints what Steve received: chat, action bars, and the open inventory's title and items.
// Argument: the plug-in's data folder (default: a new temporary folder). Plug-in log lines go to standard error.
public final class Start {
    private static String lastInventory;

    private Start() {
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        File dataFolder = args.length > 0 ? new File(args[0]) : Files.createTempDirectory("telbeza-run").toFile();
        StandinServer server = new StandinServer();
        server.setEchoLog(true);
        server.loadPlugin(dataFolder);
        server.getDefaultWorld().fill(-16, 64, -16, 16, 64, 16, Material.STONE);
        StandinPlayer player = server.join("Steve", true);
        out.println("Steve joined (op) at 0.5 65 0.5; plug-in data folder: " + dataFolder.getAbsolutePath());
        int[] seen = {0, 0};
        server.tick(1);
        report(out, player, seen);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            out.println("> " + line);
            int ticks = 1;
            try {
                if (line.startsWith("/")) {
                    server.dispatch(player, line);
                } else if (line.startsWith("click ")) {
                    int slot = Integer.parseInt(line.substring(6).trim());
                    InventoryView view = player.getOpenInventory();
                    if (player.getOpenView() == null || !(view instanceof StandinInventoryView siv)) {
                        out.println("(no inventory open)");
                    } else {
                        siv.click(slot, ClickType.LEFT);
                    }
                } else if (line.startsWith("tick ")) {
                    ticks = Math.max(1, Integer.parseInt(line.substring(5).trim()));
                } else {
                    out.println("(unknown input: use /command, click N or tick N)");
                }
            } catch (NumberFormatException e) {
                out.println("(not a number: " + line + ")");
            }
            server.tick(ticks);
            report(out, player, seen);
        }
        server.shutdown();
        System.exit(0);
    }

    private static void report(PrintStream out, StandinPlayer player, int[] seen) {
        List<String> messages = player.getMessages();
        for (; seen[0] < messages.size(); seen[0]++) out.println("[chat] " + messages.get(seen[0]));
        List<String> bars = player.getActionBars();
        for (; seen[1] < bars.size(); seen[1]++) out.println("[action bar] " + bars.get(seen[1]));
        if (player.getOpenView() instanceof StandinInventoryView view && view.getTopInventory() != null) {
            Inventory top = view.getTopInventory();
            StringBuilder sb = new StringBuilder("[inventory] " + view.getPlainTitle() + " (" + top.getSize() + " slots)");
            for (int slot = 0; slot < top.getSize(); slot++) {
                ItemStack item = top.getItem(slot);
                if (item == null || item.getType() == Material.AIR) continue;
                String name = name(item);
                if (name.isBlank()) continue; // filler panes named " "
                sb.append("\n  ").append(slot).append(": ").append(name).append(item.getAmount() > 1 ? " x" + item.getAmount() : "");
            }
            String shown = sb.toString();
            out.println(shown.equals(lastInventory) ? "[inventory] " + view.getPlainTitle() + " (unchanged)" : shown);
            lastInventory = shown;
        } else {
            lastInventory = null;
        }
    }

    private static String name(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) return StandinServer.plain(meta.displayName());
        return item.getType().name();
    }
}
