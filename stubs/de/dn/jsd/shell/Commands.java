/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.shell;

import de.dn.jsd.api.json.Json;
import de.dn.jsd.api.session.Screen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The commands of one shell; their shortcuts go to the client, which sends the command back. */
public final class Commands {

    private final Element keys;
    private final Map<String, Command> commands = new LinkedHashMap<>();

    Commands(Element keys) {
        this.keys = keys;
    }

    /** A new command; one registered earlier under the same id is replaced. */
    public Command register(String id, String label) {
        Command command = new Command(this, id, label);
        commands.put(id, command);
        keysChanged();
        return command;
    }

    public List<Command> commands() {
        return List.copyOf(commands.values());
    }

    public void invoke(String id, Screen screen) {
        Command command = commands.get(id);
        if (command != null) {
            command.run(screen);
        }
    }

    void keysChanged() {
        List<Object> wire = new ArrayList<>();
        for (Command command : commands.values()) {
            if (command.key() != null && !command.key().isBlank()) {
                wire.add(Map.of("id", command.commandId(), "key", command.key()));
            }
        }
        keys.set("keys", Json.write(wire));
    }
}
