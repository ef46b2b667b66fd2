/*
 * Holds one process-table entry: identity fields fixed at construction, plus a state, end time and
 * exit text that change as the process runs. These changing fields are volatile, so readers on any
 * thread see recent values without a lock. Only the state setter is synchronized, so the end time,
 * exit text and state are always set together and never mixed between writers.
 */
package de.dn.synapse.kernel;

import java.time.Duration;
import java.time.Instant;

/**
 * Handle of a process in the {@link ProcessManager}'s table: who and what it is, its state and
 * log. State changes come from the kernel threads, readers are anywhere.
 */
public final class SynProcess {

    /** Lines a process log keeps. */
    static final int LOG_LINES = 500;

    private final int pid;
    private final String name;
    private final ProcessKind kind;
    private final String owner;
    /**
     * Taken when the handle is created.
     */
    private final Instant started = Instant.now();
    private final ProcessLog log = new ProcessLog(LOG_LINES);
    private volatile ProcessState state = ProcessState.STARTING;
    private volatile Instant ended;
    private volatile String exitInfo = "";

    public SynProcess(int pid, String name, ProcessKind kind, String owner) {
        this.pid = pid;
        this.name = name;
        this.kind = kind;
        this.owner = owner;
    }

    public int pid() {
        return pid;
    }

    public String name() {
        return name;
    }

    public ProcessKind kind() {
        return kind;
    }

    public String owner() {
        return owner;
    }

    public ProcessState state() {
        return state;
    }

    /** Sets the state; {@code info} (if not null) becomes the exit information. Leaving the alive
     * states stops the uptime clock. */
    public synchronized void state(ProcessState state, String info) {
        // A null info keeps the earlier exit text, so a later state change without info does not
        // erase it.
        if (info != null) exitInfo = info;
        // ended is set only once, at the first state whose alive() is false; later changes keep
        // that time, so the uptime stays frozen.
        if (!state.alive() && ended == null) ended = Instant.now();
        this.state = state;
    }

    public ProcessLog log() {
        return log;
    }

    public Instant started() {
        return started;
    }

    /** Time since the start, up to the end for a finished process. */
    public Duration uptime() {
        // Reads the volatile field once, so the null check and its use see the same value.
        Instant end = ended;
        return Duration.between(started, end == null ? Instant.now() : end);
    }

    /** How the process ended ("beendet (0)", the crash message …); empty while it runs. */
    public String exitInfo() {
        return exitInfo;
    }

    @Override
    public String toString() {
        return pid + " " + name + " (" + kind + ", " + state + ")";
    }
}
