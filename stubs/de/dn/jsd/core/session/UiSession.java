/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.core.session;

import de.dn.jsd.api.json.Json;
import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.api.session.Screen;
import de.dn.jsd.api.session.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A session: its attributes, desktops and screens, and its one UI context. Work handed to
 * {@link #access} runs in order on a pooled thread named {@code jsd-session…}; a call from that thread
 * while it runs the session's work runs at once. After each task the updates recorded for a desktop go
 * out to every screen showing it, as one message.
 */
public final class UiSession implements Session {

    private static final Logger log = LoggerFactory.getLogger(UiSession.class);

    private final SessionRegistry registry;
    private final String id;
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private final List<UiDesktop> desktops = new CopyOnWriteArrayList<>();
    private final List<UiScreen> screens = new CopyOnWriteArrayList<>();
    private final List<Runnable> desktopListeners = new CopyOnWriteArrayList<>();
    private final AtomicInteger desktopIds = new AtomicInteger();

    private final Object lock = new Object();
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private boolean running;
    private volatile Thread owner;
    private volatile boolean closed;

    private final Object opsLock = new Object();
    private Map<UiDesktop, List<Object>> pending = new LinkedHashMap<>();
    private Map<UiScreen, List<Object>> direct = new LinkedHashMap<>();

    UiSession(SessionRegistry registry, String id, Map<String, Object> initial) {
        this.registry = registry;
        this.id = id;
        if (initial != null) {
            initial.forEach((key, value) -> {
                if (key != null && value != null) {
                    attributes.put(key, value);
                }
            });
        }
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public Map<String, Object> attributes() {
        return attributes;
    }

    @Override
    public Desktop defaultDesktop() {
        return desktops.isEmpty() ? null : desktops.get(0);
    }

    @Override
    public List<Desktop> desktops() {
        return List.copyOf(desktops);
    }

    @Override
    public List<Screen> screens() {
        return List.copyOf(screens);
    }

    public SessionRegistry registry() {
        return registry;
    }

    // --- the UI context -----------------------------------------------------------------------

    @Override
    public void access(Runnable task) {
        if (Thread.currentThread() == owner) {
            task.run();
            return;
        }
        enqueue(task, false);
    }

    /** Whether the calling thread runs this session's work right now. */
    public boolean isUiThread() {
        return Thread.currentThread() == owner;
    }

    private void enqueue(Runnable task, boolean evenIfClosed) {
        synchronized (lock) {
            if (closed && !evenIfClosed) {
                return;
            }
            queue.add(task);
            registry.workAdded();
            if (!running) {
                running = true;
                registry.execute(this::drain);
            }
        }
    }

    private void drain() {
        owner = Thread.currentThread();
        try {
            while (true) {
                Runnable task;
                synchronized (lock) {
                    task = queue.poll();
                    if (task == null) {
                        owner = null;
                        running = false;
                        return;
                    }
                }
                try {
                    task.run();
                } catch (Throwable e) {
                    log.warn("Fehler in der Sitzung {}", id, e);
                } finally {
                    try {
                        flush();
                    } catch (RuntimeException e) {
                        log.warn("Senden an die Bildschirme schlug fehl", e);
                    }
                    registry.workDone();
                }
            }
        } finally {
            synchronized (lock) {
                if (owner == Thread.currentThread()) {
                    owner = null;
                    running = false;
                    if (!queue.isEmpty()) {
                        running = true;
                        registry.execute(this::drain);
                    }
                }
            }
        }
    }

    /** Runs {@code task} in the session's UI context after {@code millis}. */
    public ScheduledFuture<?> schedule(long millis, Runnable task) {
        return registry.schedule(millis, () -> access(task));
    }

    // --- updates ------------------------------------------------------------------------------

    void record(UiDesktop desktop, List<Object> op) {
        boolean shown = false;
        for (UiScreen screen : screens) {
            if (screen.shown() == desktop) {
                shown = true;
                break;
            }
        }
        if (!shown) {
            return;
        }
        synchronized (opsLock) {
            pending.computeIfAbsent(desktop, key -> new ArrayList<>()).add(op);
        }
        if (!isUiThread()) {
            access(() -> { });
        }
    }

    void send(UiScreen screen, List<Object> op) {
        synchronized (opsLock) {
            direct.computeIfAbsent(screen, key -> new ArrayList<>()).add(op);
        }
        if (!isUiThread()) {
            access(() -> { });
        }
    }

    /** Sends everything recorded so far to the screens. */
    void flush() {
        Map<UiDesktop, List<Object>> ops;
        Map<UiScreen, List<Object>> own;
        synchronized (opsLock) {
            if (pending.isEmpty() && direct.isEmpty()) {
                return;
            }
            ops = pending;
            own = direct;
            pending = new LinkedHashMap<>();
            direct = new LinkedHashMap<>();
        }
        Map<UiDesktop, String> messages = new LinkedHashMap<>();
        for (UiScreen screen : screens) {
            List<Object> forDesktop = ops.get(screen.shown());
            List<Object> forScreen = own.remove(screen);
            String message;
            if (forScreen == null) {
                if (forDesktop == null) {
                    continue;
                }
                message = messages.computeIfAbsent(screen.shown(), key -> Json.write(forDesktop));
            } else {
                List<Object> all = new ArrayList<>();
                if (forDesktop != null) {
                    all.addAll(forDesktop);
                }
                all.addAll(forScreen);
                message = Json.write(all);
            }
            screen.deliver(message);
        }
        // Screens that already left still get their last word (a redirect before the close).
        own.forEach((screen, list) -> screen.deliver(Json.write(list)));
    }

    // --- screens and desktops -----------------------------------------------------------------

    void screenOpened(UiScreen screen) {
        screens.add(screen);
        registry.screenOpened(this);
    }

    void screenClosed(UiScreen screen) {
        if (screens.remove(screen) && screens.isEmpty()) {
            registry.lastScreenGone(this);
        }
    }

    /** A new desktop in this session; the desktop initialiser builds it in the UI context. */
    @Override
    public UiDesktop newDesktop(String name) {
        UiDesktop desktop = new UiDesktop(this, "d" + desktopIds.incrementAndGet(), name);
        desktops.add(desktop);
        desktopsChanged();
        access(() -> registry.initialise(desktop));
        return desktop;
    }

    /** Runs {@code listener} whenever desktops come, go or change their name. */
    public Runnable onDesktopsChanged(Runnable listener) {
        desktopListeners.add(listener);
        return () -> desktopListeners.remove(listener);
    }

    void desktopsChanged() {
        for (Runnable listener : desktopListeners) {
            access(listener);
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            if (closed) {
                return;
            }
            closed = true;
        }
        Runnable cleanup = () -> {
            flush();
            for (UiScreen screen : screens) {
                screen.sessionClosed();
            }
            screens.clear();
            for (UiDesktop desktop : desktops) {
                desktop.dispose();
            }
            desktopListeners.clear();
            synchronized (opsLock) {
                pending.clear();
                direct.clear();
            }
            registry.removed(this);
        };
        if (isUiThread()) {
            cleanup.run();
        } else {
            enqueue(cleanup, true);
        }
    }

    @Override
    public String toString() {
        return "Session[" + id + "]";
    }
}
