/*
 * Drives the plug-in through StandInServer with scripted console lines and checks its log, the
 * files it writes and what players receive. Each run builds a fresh server on the temporary
 * plugins folder, registers this class as a listener before the plug-in is enabled, and feeds the
 * lines until they run out. chat keeps only the lines printed for players, which begin with "[",
 * and block cancels commands while blocking is set.
 */
package su.rallarix.xcr;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Collectors;

import org.bukkit.event.*;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.java.StandInServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives Main through the stand-in server as the console does; an input line "FILE.yml:YAML" writes that file of the plug-in first. */
public class MainTest implements Listener {
    @TempDir
    Path plugins;
    /**
     * Read on every command event; while true, block cancels the event and the server does not
     * dispatch it.
     */
    boolean blocking;

    /** Another plug-in, registered before Main. */
    @EventHandler
    public void block(PlayerCommandPreprocessEvent e) { e.setCancelled(blocking); }

    /**
     * Creates the plug-in folder if needed and overwrites the file, so a test can set files before
     * run or between input lines.
     */
    void write(String name, String yaml) throws IOException {
        Path file = plugins.resolve("XCommandRename").resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, yaml);
    }

    String run(String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Iterator<String> input = Arrays.asList(lines).iterator();
        StandInServer server = new StandInServer(plugins.toFile(), new PrintStream(out, true, UTF_8));
        // Registered before the plug-in is enabled, so in the server's ordered handler map block
        // comes ahead of any handler the plug-in adds later.
        server.registerEvents(this, null);
        server.run(new BufferedReader(Reader.nullReader()) {
            @Override
            public String readLine() throws IOException {
                String line = input.hasNext() ? input.next() : "stop";
                int yml = line.indexOf(".yml:");
                if (yml < 0) return line;
                // For a line such as config.yml:commands: {...} yml is 6, so the name is the first
                // 10 characters and the YAML starts after the colon, at index 11.
                write(line.substring(0, yml + 4), line.substring(yml + 5));
                // A file line never reaches the server; the next scripted line is returned in its
                // place.
                return readLine();
            }
        });
        return out.toString(UTF_8);
    }

    /** What the players got. */
    String chat(String... lines) throws Exception {
        return run(lines).lines().filter(line -> line.startsWith("[")).collect(Collectors.joining("\n"));
    }

    @Test
    void enableWritesDefaultsAndLoadsCommands() throws Exception {
        String log = run();
        assertTrue(Files.exists(plugins.resolve("XCommandRename/config.yml")) && Files.exists(plugins.resolve("XCommandRename/messages.yml")));
        assertTrue(log.contains("INFO: [XCommandRename] Команда: /hub → /server lobby\n") && log.contains("команд: 4\n"), log);
    }

    @Test
    void disableLogsUnloading() throws Exception {
        assertTrue(run().endsWith("INFO: [XCommandRename] XCommandRename выгружен!\n"));
    }

    @Test
    void renamedCommandRunsWithTypedWords() throws Exception {
        assertEquals("[Steve] Unknown command: /tell Alex hi", chat("Steve /M Alex hi there"));
        blocking = true;
        assertEquals("", chat("Steve /m Alex hi"));
    }

    @Test
    void operatorsOnlyAndPermissionEntries() throws Exception {
        // In double quotes YAML turns \n into a line break; the expected chat has one line per
        // part, with &L lowered to §l.
        write("messages.yml", "no-permission: \"&cno\\n&Lway\"");
        assertEquals("""
                [Steve] §cno
                [Steve] §lway
                [Steve] Unknown command: /gamemode creative
                [Alex] §cno
                [Alex] §lway
                [Alex] Unknown command: /fly""", chat("Steve /gmc", "op Steve", "Steve /gmc", "Alex /f", "perm Alex xcr.fly", "Alex /f"));
    }

    @Test
    void serverEntrySendsPlayerToBungeeCordServer() throws Exception {
        // StandInServer prints a plugin message as its channel and the strings read from its
        // bytes.
        assertEquals("[Steve] BungeeCord: Connect lobby", chat("Steve /hub"));
    }

    @Test
    void reloadTakesNewFilesOnlyWithPermission() throws Exception {
        write("messages.yml", "no-permission: nope");
        write("config.yml", "commands: {rl: {modified: rl, execute: xcr reload}}");
        // The last reply is the plugin.yml usage, which StandInServer sends when onCommand returns
        // false.
        assertEquals("""
                [Steve] nope
                [Steve] §aok
                [Steve] §7Команд загружено: 2
                [Steve] Unknown command: /tell new
                [Alex] §aok
                [Alex] §7Команд загружено: 2
                [Alex] /xcr reload""", chat("Steve /rl", "perm Steve xcr.reload", "messages.yml:reloaded: '&aok'",
                "config.yml:commands: {rl: {modified: rl, execute: xcr reload}, new: {modified: new, execute: tell new}}",
                "Steve /rl", "Steve /new", "op Alex", "Alex /xcommandrename reload", "Alex /xcr load"));
    }

    @Test
    void brokenEntriesAndMissingSectionAreWarnedAbout() throws Exception {
        write("config.yml", "commands: {a: {execute: fly}, b: {modified: b}, c: {modified: c, execute: fly}}");
        String log = run();
        assertTrue(log.contains("WARNING: [XCommandRename] Ошибка загрузки команды: a\n")
                && log.contains("команды: b\n") && log.contains("команд: 1\n"), log);
        write("config.yml", "other: 1");
        log = run();
        assertTrue(log.contains("WARNING: [XCommandRename] Секция 'commands' отсутствует в config.yml!\n") && log.contains("команд: 0\n"), log);
    }
}
