package de.dn.synapse.shell;

import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.vfs.Vfs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Register der Befehle, die Module zur Shell beisteuern. Es hängt als
 * Erweiterung am Kernel und lässt sich über {@link #of(Kernel)} holen.
 */
public final class ShellCommands {

    /** Was ein Befehl bei seiner Ausführung mitbekommt. */
    public record Context(Kernel kernel, String user, String directory, Vfs vfs, String rawArguments,
            BooleanSupplier cancelled) {}

    /** Führt einen Befehl aus; der Rückgabewert ist sein Exitcode. */
    @FunctionalInterface
    public interface Handler {
        int run(List<String> args, Context context, CommandShell.Output out) throws Exception;
    }

    /** Ein angemeldeter Befehl – der gesamte Vertrag zwischen Modul und Kommandozeile. */
    public record Command(String name, String usage, String help, Handler handler) {}

    /**
     * Keys are lowercased names, and the map tolerates concurrent register and find calls.
     */
    private final Map<String, Command> commands = new ConcurrentHashMap<>();

    /** Meldet das Register am Kernel an – einmal; jeder weitere Aufruf antwortet mit dem ersten. */
    public static synchronized ShellCommands of(Kernel kernel) {
        // The synchronized check-then-extend keeps two concurrent first calls from registering two
        // registries.
        Optional<ShellCommands> existing = kernel.extension(ShellCommands.class);
        if (existing.isPresent()) {
            return existing.get();
        }
        ShellCommands commands = new ShellCommands();
        kernel.extend(ShellCommands.class, commands);
        return commands;
    }

    /**
     * Trägt einen Befehl unter seinem kleingeschriebenen Namen ein und antwortet mit
     * einer Aktion, die genau diesen Eintrag wieder entfernt.
     */
    public Runnable register(Command command) {
        String name = command.name().toLowerCase(Locale.ROOT);
        // A command of the same name replaces the earlier one.
        commands.put(name, command);
        // The two-argument remove drops the entry only while it is still this command, so a
        // replaced command's remover leaves its successor in place.
        return () -> commands.remove(name, command);
    }

    /** Der angemeldete Befehl dieses Namens, wenn es ihn gibt. */
    public Optional<Command> find(String name) {
        return Optional.ofNullable(commands.get(name == null ? "" : name.toLowerCase(Locale.ROOT)));
    }

    /** Alle angemeldeten Befehle, nach Namen sortiert. */
    public List<Command> all() {
        List<Command> list = new ArrayList<>(commands.values());
        // Sorting uses the names as given and is case-sensitive.
        list.sort(Comparator.comparing(Command::name));
        return list;
    }
}
