/*
 * Stand-in for a Minecraft server, not a real one: it loads the plug-in that plugin.yml names the
 * way a server does, enables it, and lets a person drive it from a console with the lines in USAGE.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInServer {

    public static final String USAGE = "Usage: griefdetect | join NAME X Y Z [op] | grant NAME NODE | as NAME COMMAND..."
        + " | flow X Y Z [WATER|ICE] | form X Y Z MATERIAL | break NAME X Y Z | stop";

    private final File root;
    private final PrintStream out;
    private final Logger logger;
    private final World world = new World("world");
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println(message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private JavaPlugin plugin;

    /**
     * Creates a server whose plug-ins keep their data under root/plugins, printing to out.
     */
    public StandInServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        this.logger = createLogger("Server");
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    /**
     * Loads the plug-in that plugin.yml on the classpath names, with its commands, and enables it.
     */
    public void start() throws IOException, ReflectiveOperationException {
        Bukkit.setServer(pluginManager, scheduler);
        PluginDescriptionFile description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        // Unlike a real server, which loads each plug-in jar through a class loader of its own,
        // this takes the main class from the server's own classpath.
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(description, new File(root, "plugins/" + description.getName()), createLogger(description.getName()));
        logger.info("Enabling " + description.getName() + " v" + description.getVersion());
        plugin.onEnable();
    }

    /**
     * Runs one console line; a line it cannot read prints the usage.
     *
     * @return false once the line is stop
     */
    public boolean dispatch(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "stop" -> {
                    return false;
                }
                case "join" -> {
                    Location location = new Location(world, Double.parseDouble(words[2]),
                        Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                    Bukkit.addPlayer(new Player(words[1], location, words.length > 5 && words[5].equals("op"), out));
                    logger.info(words[1] + " joined the game");
                }
                case "grant" -> player(words[1]).addPermission(words[2]);
                case "as" -> command(player(words[1]), Arrays.copyOfRange(words, 2, words.length));
                case "flow" -> {
                    Block to = block(words, 1);
                    // Unlike a real server, which fires BlockFromToEvent before the liquid moves,
                    // this sets the destination to the flowing material first, so handlers see the
                    // new type on the destination block.
                    to.setType(words.length > 4 ? Material.valueOf(words[4].toUpperCase(Locale.ROOT)) : Material.WATER);
                    Location at = to.getLocation();
                    Block lava = world.getBlockAt(at.getBlockX(), at.getBlockY() + 1, at.getBlockZ());
                    lava.setType(Material.LAVA);
                    pluginManager.callEvent(new BlockFromToEvent(lava, to));
                }
                case "form" -> {
                    Block block = block(words, 1);
                    Material type = Material.valueOf(words[4].toUpperCase(Locale.ROOT));
                    pluginManager.callEvent(new BlockFormEvent(block, new BlockState(type)));
                    block.setType(type);
                }
                case "break" -> {
                    Block block = block(words, 2);
                    pluginManager.callEvent(new BlockBreakEvent(block, player(words[1])));
                    block.setType(Material.AIR);
                }
                default -> command(console, words);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            out.println(USAGE);
        }
        return true;
    }

    /**
     * Disables the plug-in and stops the server's tasks.
     */
    public void stop() {
        plugin.onDisable();
        scheduler.shutdown();
    }

    private Player player(String name) {
        return Bukkit.getOnlinePlayers().stream()
            .filter(player -> player.getName().equals(name))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No player " + name));
    }

    private Block block(String[] words, int from) {
        return world.getBlockAt(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    private void command(CommandSender sender, String[] words) {
        PluginCommand command = plugin.getCommand(words[0]);
        if (command == null) {
            throw new IllegalArgumentException("Unknown command " + words[0]);
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private Logger createLogger(String name) {
        Logger result = Logger.getAnonymousLogger();
        result.setUseParentHandlers(false);
        result.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
            }
        });
        return result;
    }

    /**
     * Starts the server in the folder that the first argument names (default: the current one)
     * and reads console lines until stop or the end of input.
     */
    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "."), out);
        server.start();
        out.println(USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.dispatch(line)) {
            // each line has run
        }
        server.stop();
        System.exit(0);
    }
}
