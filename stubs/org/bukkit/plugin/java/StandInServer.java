// Stand-in for the Bukkit server API: a console server that loads the plug-in of plugin.yml and runs it on typed lines.
package org.bukkit.plugin.java;

import java.io.*;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.logging.*;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, Messenger, BukkitScheduler {
    private final PrintStream out;
    private final JavaPlugin plugin;
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<Command, String> usages = new HashMap<>();
    private final Map<Method, Listener> handlers = new LinkedHashMap<>();
    private final Set<String> channels = new HashSet<>();
    private final List<Runnable> tasks = new ArrayList<>();
    private final Map<String, StandInPlayer> players = new HashMap<>();

    @SuppressWarnings("unchecked")
    public StandInServer(File pluginsFolder, PrintStream out) throws Exception {
        this.out = out;
        Bukkit.setServer(this);
        Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        String name = (String) description.get("name");
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((label, properties) -> {
            Command command = new Command(label) {};
            usages.put(command, (String) properties.get("usage"));
            commands.put(label.toLowerCase(), command);
            for (String alias : (List<String>) properties.getOrDefault("aliases", List.of()))
                commands.put(alias.toLowerCase(), command);
        });
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) { out.println(record.getLevel() + ": [" + name + "] " + record.getMessage()); }
            public void flush() {}
            public void close() {}
        });
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(pluginsFolder, name), logger);
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        new StandInServer(new File("plugins"), out).run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Each line: op NAME, perm NAME NODE, NAME TEXT or stop; the tasks it scheduled run after it. */
    public void run(BufferedReader in) throws Exception {
        plugin.onEnable();
        for (String line; (line = in.readLine()) != null && !line.equals("stop"); ) {
            String[] words = line.split(" ", 3);
            if (words.length < 2) continue;
            if (words[0].equals("op")) player(words[1]).op = true;
            else if (words[0].equals("perm") && words.length > 2) player(words[1]).permissions.add(words[2]);
            else type(player(words[0]), line.substring(words[0].length() + 1));
            List<Runnable> due = new ArrayList<>(tasks);
            tasks.clear();
            due.forEach(Runnable::run);
        }
        plugin.onDisable();
    }

    private StandInPlayer player(String name) { return players.computeIfAbsent(name, StandInPlayer::new); }

    private void type(StandInPlayer player, String text) throws Exception {
        if (!text.startsWith("/")) return;
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
        for (Map.Entry<Method, Listener> handler : handlers.entrySet())
            if (handler.getKey().getParameterTypes()[0].isInstance(event) && !(event.isCancelled() && handler.getKey().getAnnotation(EventHandler.class).ignoreCancelled()))
                handler.getKey().invoke(handler.getValue(), event);
        if (!event.isCancelled()) dispatchCommand(player, text.substring(1));
    }

    public PluginManager getPluginManager() { return this; }
    public Messenger getMessenger() { return this; }
    public BukkitScheduler getScheduler() { return this; }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        // Only commands from plugin.yml are known; Bukkit's own commands and those of other
        // plug-ins are absent.
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: /" + commandLine);
            return false;
        }
        if (!plugin.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length)))
            sender.sendMessage(usages.get(command));
        return true;
    }

    /**
     * Ignores the plugin argument and EventPriority; handlers run in registration order, whereas
     * Bukkit orders them by priority.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods())
            if (method.isAnnotationPresent(EventHandler.class)) handlers.put(method, listener);
    }

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) { channels.add(channel); }

    /**
     * Runs after the current input line is handled rather than on a later server tick; the
     * returned task does nothing.
     */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        tasks.add(task);
        return new BukkitTask() {};
    }

    private class StandInPlayer implements Player {
        private final String name;
        private boolean op;
        private final Set<String> permissions = new HashSet<>();

        StandInPlayer(String name) { this.name = name; }

        public void sendMessage(String message) { out.println("[" + name + "] " + message); }
        public String getName() { return name; }
        public boolean isOp() { return op; }
        public boolean hasPermission(String node) { return op || permissions.contains(node); }

        public void sendPluginMessage(Plugin source, String channel, byte[] message) {
            if (!channels.contains(channel)) throw new IllegalArgumentException("Channel not registered: " + channel);
            // Instead of sending anything, prints the payload as the channel followed by each
            // writeUTF string read from it.
            StringBuilder line = new StringBuilder("[" + name + "] " + channel + ":");
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
            try {
                while (in.available() > 0) line.append(' ').append(in.readUTF());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            out.println(line);
        }
    }
}
