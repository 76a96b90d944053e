/*
 * Lets players type short alias commands that config.yml's "commands" section maps to other
 * command lines or to BungeeCord server switches. On enable and on "/xcr reload",
 * loadCustomCommands fills a map keyed by lower-cased alias, and messages.yml is copied out if
 * absent and then read for player-facing text. onPlayerCommand intercepts chat commands, applies
 * the matching entry's operator and permission rules, and substitutes {n} placeholders with the
 * typed arguments. It then either sends a Connect plugin message or dispatches the rewritten
 * command as the player in a scheduled task. The "BungeeCord" outgoing channel must be registered
 * before sendToServer is used, and onEnable does this.
 */
package su.rallarix.xcr;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts as both the plugin and its own event listener, so one instance holds the alias map that the
 * listener reads and the reload command rebuilds.
 */
public class Main extends JavaPlugin implements Listener {

    /**
     * Loaded from messages.yml in the data folder; sendMessage looks up keys such as
     * "no-permission" and "reloaded" here.
     */
    private FileConfiguration messagesConfig;
    /**
     * Maps a lower-cased alias without its slash to its target; created in onEnable before the
     * first load, then cleared and refilled on each reload.
     */
    private Map<String, CommandData> customCommands;

    @Override
    public void onEnable() {
        // Must exist before loadCustomCommands runs, because that method starts by clearing it.
        customCommands = new HashMap<>();

        // Copies the bundled config.yml only when none exists, so getConfig in loadCustomCommands
        // sees either the user's file or the default.
        saveDefaultConfig();
        createMessagesConfig();
        loadCustomCommands();

        // Registers this instance so onPlayerCommand receives command events.
        getServer().getPluginManager().registerEvents(this, this);

        // Without this registration, Bukkit would not allow the sendPluginMessage call on
        // "BungeeCord" in sendToServer.
        getServer()
                .getMessenger()
                .registerOutgoingPluginChannel(this, "BungeeCord");

        getLogger()
                .info("XCommandRename \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d!");

        getLogger()
                .info("\u0417\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d\u043e \u043a\u043e\u043c\u0430\u043d\u0434: " +
                        customCommands.size());
    }

    @Override
    public void onDisable() {
        getLogger()
                .info("XCommandRename \u0432\u044b\u0433\u0440\u0443\u0436\u0435\u043d!");
    }

    private void createMessagesConfig() {

        File messagesFile =
                new File(getDataFolder(), "messages.yml");

        // Passing false to saveResource keeps an existing, possibly edited messages.yml; the file
        // is then parsed again on every call, so a reload picks up edits.
        if (!messagesFile.exists()) {

            saveResource(
                    "messages.yml",
                    false
            );
        }

        messagesConfig =
                YamlConfiguration
                        .loadConfiguration(
                                messagesFile
                        );
    }

    /**
     * Rebuilds the alias map from config.yml; an entry is kept only when it has a non-empty
     * "modified" alias and an "execute" value, otherwise a warning naming its key is logged.
     */
    private void loadCustomCommands() {

        customCommands.clear();

        ConfigurationSection commandsSection =
                getConfig()
                        .getConfigurationSection(
                                "commands"
                        );

        // With no "commands" section the map stays empty after the clear, so every typed command
        // passes through untouched.
        if (commandsSection == null) {

            getLogger()
                    .warning(
                            "\u0421\u0435\u043a\u0446\u0438\u044f 'commands' \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u0432 config.yml!"
                    );

            return;
        }

        for (String key :
                commandsSection.getKeys(false)) {

            ConfigurationSection cmdSection =
                    commandsSection
                            .getConfigurationSection(
                                    key
                            );

            // A key whose value is a plain scalar rather than a nested section is skipped
            // silently, without the warning below.
            if (cmdSection == null)
                continue;

            // Lower-cased so lookups match the lower-cased first word in onPlayerCommand; e.g.
            // "Spawn" in the config is matched by both "/SPAWN" and "/spawn".
            String modified =
                    cmdSection
                            .getString(
                                    "modified",
                                    ""
                            )
                            .toLowerCase();

            String execute =
                    cmdSection
                            .getString(
                                    "execute"
                            );

            // "NONE" means no permission node is checked; the later comparison ignores case, so
            // "none" behaves the same.
            String permission =
                    cmdSection
                            .getString(
                                    "permission",
                                    "NONE"
                            );

            boolean operatorsOnly =
                    cmdSection
                            .getBoolean(
                                    "operators-only",
                                    false
                            );

            if (
                    !modified.isEmpty() &&
                            execute != null
            ) {

                // Two entries with the same alias overwrite each other, and the one iterated last
                // wins.
                customCommands.put(
                        modified,
                        new CommandData(
                                execute,
                                permission,
                                operatorsOnly
                        )
                );

                getLogger()
                        .info(
                                "\u041a\u043e\u043c\u0430\u043d\u0434\u0430: /" +
                                        modified +
                                        " \u2192 /" +
                                        execute
                        );
            }
            else {

                getLogger()
                        .warning(
                                "\u041e\u0448\u0438\u0431\u043a\u0430 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \u043a\u043e\u043c\u0430\u043d\u0434\u044b: " +
                                        key
                        );
            }
        }
    }

    /**
     * HIGHEST runs after lower-priority listeners, and ignoreCancelled skips commands another
     * plugin already cancelled.
     */
    @EventHandler(
            priority = EventPriority.HIGHEST,
            ignoreCancelled = true
    )
    public void onPlayerCommand(
            PlayerCommandPreprocessEvent e
    ) {

        Player player =
                e.getPlayer();

        String message =
                e.getMessage();

        if (!message.startsWith("/"))
            return;

        // Splitting on single spaces keeps empty pieces between double spaces, so "/tp  Bob" gives
        // parts ["tp", "", "Bob"] and Bob becomes {2}.
        String[] parts =
                message.substring(1).split(" ");

        // For a bare "/" the first part is empty, which never matches because empty aliases are
        // rejected at load.
        String cmd =
                parts[0].toLowerCase();

        // Unmapped commands return without cancelling, so the server handles them normally.
        if (!customCommands.containsKey(cmd))
            return;

        CommandData data =
                customCommands.get(cmd);

        // operators-only

        if (
                data.operatorsOnly &&
                        !player.isOp()
        ) {

            sendMessage(
                    player,
                    "no-permission"
            );

            // Cancelling stops the server from also running the typed alias as an unknown command.
            e.setCancelled(true);
            return;
        }

        // permission system

        if (
                !data.permission.equalsIgnoreCase("NONE") &&
                        !player.hasPermission(
                                data.permission
                        )
        ) {

            sendMessage(
                    player,
                    "no-permission"
            );

            e.setCancelled(true);
            return;
        }

        // Once both checks pass, the typed alias is cancelled whether the target is a server
        // switch or a command.
        e.setCancelled(true);

        String executeCmd =
                data.execute;

        // {1}, {2}, {3}...

        for (int i = 1;
             i < parts.length;
             i++) {

            // Each typed argument i replaces "{i}"; with execute "msg {1} hello" and input "/greet
            // Bob", parts is ["greet", "Bob"] and the result is "msg Bob hello". Placeholders with
            // no matching argument stay in the text unchanged, and extra arguments with no
            // placeholder are dropped.
            executeCmd =
                    executeCmd.replace(
                            "{" + i + "}",
                            parts[i]
                    );
        }

        getLogger()
                .info(
                        "\u0418\u0433\u0440\u043e\u043a " +
                                player.getName() +
                                " \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043b /" +
                                cmd +
                                " \u2192 \u0432\u044b\u043f\u043e\u043b\u043d\u044f\u0435\u043c: " +
                                executeCmd
                );

        // BUNGEECORD

        if (
                executeCmd
                        .toLowerCase()
                        .startsWith("server ")
        ) {

            // The second space-separated word is taken as the target server name; e.g. "server
            // lobby" yields "lobby".
            String serverName =
                    executeCmd.split(" ")[1];

            sendToServer(
                    player,
                    serverName
            );

            return;
        }

        // Copied into a separate variable because the lambda needs an effectively final reference,
        // and executeCmd is reassigned in the loop.
        String finalCmd =
                executeCmd;

        // Dispatching is deferred to a scheduled main-thread task rather than run inside the event
        // handler; the player is the sender, so the player's own permissions apply to the target
        // command.
        Bukkit
                .getScheduler()
                .runTask(
                        this,
                        () -> {

                            // A failure is reported to the player in red and logged, instead of
                            // propagating out of the scheduled task.
                            try {

                                Bukkit.dispatchCommand(
                                        player,
                                        finalCmd
                                );

                            }
                            catch (Exception ex) {

                                player.sendMessage(
                                        ChatColor.RED +
                                                "\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f \u043a\u043e\u043c\u0430\u043d\u0434\u044b!"
                                );

                                getLogger()
                                        .warning(
                                                "\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f \u043a\u043e\u043c\u0430\u043d\u0434\u044b: " +
                                                        ex.getMessage()
                                        );
                            }
                        }
                );
    }

    /**
     * Builds the BungeeCord "Connect" request as two UTF-encoded strings, the subchannel name then
     * the server name, and sends it through the player's connection; any exception is reported to
     * the player and logged.
     */
    public void sendToServer(
            Player player,
            String serverName
    ) {

        try {

            ByteArrayDataOutput out =
                    ByteStreams.newDataOutput();

            out.writeUTF(
                    "Connect"
            );

            out.writeUTF(
                    serverName
            );

            player.sendPluginMessage(
                    this,
                    "BungeeCord",
                    out.toByteArray()
            );

        }
        catch (Exception ex) {

            player.sendMessage(
                    ChatColor.RED +
                            "\u041e\u0448\u0438\u0431\u043a\u0430 \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438 \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440 " +
                            serverName
            );

            getLogger()
                    .warning(
                            "\u041e\u0448\u0438\u0431\u043a\u0430 BungeeCord: " +
                                    ex.getMessage()
                    );
        }
    }

    /**
     * Handles only "xcr reload" or "xcommandrename reload" with exactly one argument; any other
     * input returns false, which leaves Bukkit to show the command's usage.
     */
    @Override
    public boolean onCommand(
            CommandSender sender,
            Command command,
            String label,
            String[] args
    ) {

        if (
                (
                        command
                                .getName()
                                .equalsIgnoreCase(
                                        "xcr"
                                )
                                ||
                                command
                                        .getName()
                                        .equalsIgnoreCase(
                                                "xcommandrename"
                                        )
                )
                        &&
                        args.length == 1 &&
                        args[0]
                                .equalsIgnoreCase(
                                        "reload"
                                )
        ) {

            // Either the xcr.reload permission or operator status is enough.
            if (
                    !sender.hasPermission(
                            "xcr.reload"
                    )
                            &&
                            !sender.isOp()
            ) {

                sendMessage(
                        sender,
                        "no-permission"
                );

                return true;
            }

            // reloadConfig must come before loadCustomCommands, which reads getConfig; messages
            // are reloaded too, so edited texts take effect.
            reloadConfig();

            createMessagesConfig();

            loadCustomCommands();

            sendMessage(
                    sender,
                    "reloaded"
            );

            // The count reflects the rebuilt map, after entries that failed to load were skipped.
            sender.sendMessage(
                    ChatColor.GRAY +
                            "\u041a\u043e\u043c\u0430\u043d\u0434 \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u043e: " +
                            customCommands.size()
            );

            return true;
        }

        return false;
    }

    /**
     * Sends the messages.yml text at the given key, and a missing key sends nothing; each
     * newline-separated line goes out as its own message with '&' colour codes translated, e.g.
     * "&cNo access" shows in red.
     */
    private void sendMessage(
            CommandSender sender,
            String key
    ) {

        String msg =
                messagesConfig.getString(
                        key
                );

        if (msg == null)
            return;

        for (String line :
                msg.split("\n")) {

            sender.sendMessage(
                    ChatColor.translateAlternateColorCodes(
                            '&',
                            line
                    )
            );
        }
    }

    /**
     * Holds one entry's target command template, its permission node or "NONE", and its
     * operator-only flag as read at load time; onPlayerCommand reads these fields directly.
     */
    private static class CommandData {

        String execute;
        String permission;
        boolean operatorsOnly;

        CommandData(
                String execute,
                String permission,
                boolean operatorsOnly
        ) {
            this.execute = execute;
            this.permission = permission;
            this.operatorsOnly = operatorsOnly;
        }
    }
}
