/*
 * Watches the kernel's process table and, when AgentThreads is present, the agent's threads. It
 * posts notices to ADMINS for a failed service, an agent question, a finished run and a failed
 * run. watch registers one instance per kernel and hooks processes and agentChanged as change
 * listeners. Each callback compares against the state kept in failed and agent, so repeated change
 * events produce one notice per transition.
 */
package de.dn.synapse.notify;

import de.dn.synapse.dev.AgentThreads;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.ProcessKind;
import de.dn.synapse.kernel.ProcessState;
import de.dn.synapse.kernel.SynProcess;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Übersetzt Systemgeschehen in Hinweise für die Administratoren.
 *
 * <p>Gemeldet werden ein ausgefallener Dienst, eine Rückfrage des Agenten und ein beendeter
 * oder gescheiterter Lauf. Die Zustände werden selbst mitgeführt, damit nur echte Wechsel
 * gemeldet werden.
 */
public final class SystemNotices {
    private final Kernel kernel;
    private final Notifications notifications;
    /**
     * Pids already reported as failed; entries are never removed.
     */
    private final Set<Integer> failed = ConcurrentHashMap.newKeySet();
    /**
     * Last seen state per agent thread id, compared in agentChanged to detect a real change.
     */
    private final Map<String, AgentThreads.State> agent = new ConcurrentHashMap<>();

    private SystemNotices(Kernel kernel) {
        this.kernel = kernel;
        this.notifications = Notifications.of(kernel);
    }

    /**
     * Synchronized together with the extension check, so a kernel gets only one set of listeners
     * however often watch is called.
     */
    public static synchronized void watch(Kernel kernel) {
        if (kernel.extension(SystemNotices.class).isPresent()) {
            return;
        }
        SystemNotices notices = new SystemNotices(kernel);
        kernel.extend(SystemNotices.class, notices);
        kernel.processes().onChange(notices::processes);
        kernel.extension(AgentThreads.class).ifPresent(threads -> {
            // Vorhandene Läufe nur merken, nicht melden.
            threads.list().forEach(thread -> notices.agent.put(thread.id(), thread.state()));
            threads.onChange(notices::agentChanged);
        });
    }

    /** Meldet nur ausgefallene Dienste. */
    private void processes() {
        // Runs on any process change and rescans the whole list, so the failed set is what keeps a
        // failed service from being reported again on every later change.
        for (SynProcess process : kernel.processes().list()) {
            if (process.kind() != ProcessKind.SERVICE) {
                continue;
            }
            // Jede Prozessnummer wird nur einmal als ausgefallen gemeldet.
            if (process.state() == ProcessState.FAILED && failed.add(process.pid())) {
                notifications.post(Notifications.ADMINS,
                    Notifications.notice("Dienst ausgefallen: " + process.name())
                        .text(process.exitInfo())
                        .level("error")
                        .icon("error")
                        .opens("taskmanager", ""));
            }
        }
    }

    private void agentChanged(AgentThreads.Thread thread) {
        AgentThreads.State now = thread.state();
        // put returns the previous state, so one call both records and compares; a thread seen for
        // the first time has a null previous state and counts as changed.
        AgentThreads.State before = agent.put(thread.id(), now);
        if (now == before) {
            return;
        }
        // A blank title falls back to "Auftrag".
        String title = thread.title().isBlank() ? "Auftrag" : thread.title();
        switch (now) {
            case ASKING -> notifications.post(Notifications.ADMINS,
                Notifications.notice("Der Agent hat eine Frage")
                    .text(title + ": " + shorten(thread.question()))
                    .level("warning")
                    .icon("chat")
                    .opens("ide", ""));
            case DONE -> {
                // Erfolg nur melden, wenn der Lauf zuvor lief.
                if (before == AgentThreads.State.RUNNING) {
                    notifications.post(Notifications.ADMINS,
                        Notifications.notice("Agent fertig: " + title)
                            .text(shorten(thread.activity()))
                            .level("success")
                            .icon("sparkle")
                            .opens("ide", ""));
                }
            }
            case FAILED -> notifications.post(Notifications.ADMINS,
                Notifications.notice("Agent gescheitert: " + title)
                    .text(shorten(thread.activity()))
                    .level("error")
                    .icon("sparkle")
                    .opens("ide", ""));
            default -> {
                // Andere Zustände werden nicht gemeldet.
            }
        }
    }

    /** Fasst Leerraum zusammen und kürzt lange Texte auf 177 Zeichen mit Auslassungszeichen. */
    private static String shorten(String text) {
        String flat = text == null ? "" : text.replaceAll("\\s+", " ").strip();
        // Cuts at 177 characters and appends one ellipsis, so a 200-character text becomes 178
        // characters, while a text of exactly 180 stays unchanged.
        return flat.length() > 180 ? flat.substring(0, 177) + "…" : flat;
    }
}
