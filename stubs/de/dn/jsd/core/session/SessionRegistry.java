/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.core.session;

import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.api.session.Sessions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * All sessions of one server or harness, with the threads that run their UI work, the desktop
 * initialiser, the session listeners, the grace period after a session's last screen and the
 * layout store.
 */
public final class SessionRegistry implements Sessions {

    private static final Logger log = LoggerFactory.getLogger(SessionRegistry.class);
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The cookie that identifies a browser; the desktop page issues it. */
    public static final String CLIENT_COOKIE = "jsd-client";

    private final Map<String, UiSession> sessions = new ConcurrentHashMap<>();
    private final Consumer<Desktop> initialiser;
    private final List<Consumer<Session>> sessionListeners = new CopyOnWriteArrayList<>();
    private final Duration grace;
    private final Layouts layouts;
    private final ThreadPoolExecutor pool;
    private final ScheduledThreadPoolExecutor timer;
    private final Map<UiSession, ScheduledFuture<?>> expiries = new ConcurrentHashMap<>();

    private final Object idle = new Object();
    private int work;
    private long done;

    /**
     * @param initialiser builds every new desktop (may be {@code null})
     * @param grace       how long a session outlives its last screen; {@code null} keeps it
     * @param layouts     where window and panel layouts are kept
     */
    public SessionRegistry(Consumer<Desktop> initialiser, Duration grace, Layouts layouts) {
        this.initialiser = initialiser;
        this.grace = grace;
        this.layouts = layouts == null ? Layouts.NONE : layouts;
        AtomicInteger threads = new AtomicInteger();
        pool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 30, TimeUnit.SECONDS, new SynchronousQueue<>(),
                task -> {
                    Thread thread = new Thread(task, "jsd-session-" + threads.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                });
        timer = new ScheduledThreadPoolExecutor(1, task -> {
            Thread thread = new Thread(task, "jsd-timer");
            thread.setDaemon(true);
            return thread;
        });
        timer.setRemoveOnCancelPolicy(true);
    }

    public void onSession(Consumer<Session> listener) {
        sessionListeners.add(listener);
    }

    public Layouts layouts() {
        return layouts;
    }

    /** A new session with its default desktop; the initialiser builds the desktop in its UI context. */
    @Override
    public UiSession create(Map<String, Object> attributes) {
        byte[] raw = new byte[12];
        RANDOM.nextBytes(raw);
        UiSession session = new UiSession(this, HexFormat.of().formatHex(raw), attributes);
        sessions.put(session.id(), session);
        for (Consumer<Session> listener : sessionListeners) {
            try {
                listener.accept(session);
            } catch (RuntimeException e) {
                log.warn("Sitzungs-Beobachter schlug fehl", e);
            }
        }
        session.newDesktop("Desktop 1");
        // Without a screen the grace period already runs.
        lastScreenGone(session);
        return session;
    }

    public List<UiSession> all() {
        return sessions.values().stream().filter(s -> !s.isClosed()).toList();
    }

    void initialise(UiDesktop desktop) {
        if (initialiser != null) {
            initialiser.accept(desktop);
        }
    }

    void removed(UiSession session) {
        sessions.remove(session.id(), session);
        ScheduledFuture<?> expiry = expiries.remove(session);
        if (expiry != null) {
            expiry.cancel(false);
        }
    }

    void screenOpened(UiSession session) {
        ScheduledFuture<?> expiry = expiries.remove(session);
        if (expiry != null) {
            expiry.cancel(false);
        }
    }

    void lastScreenGone(UiSession session) {
        if (grace == null || session.isClosed()) {
            return;
        }
        expiries.compute(session, (key, old) -> {
            if (old != null) {
                old.cancel(false);
            }
            return timer.schedule(() -> session.access(() -> {
                if (session.screens().isEmpty()) {
                    session.close();
                }
            }), Math.max(1, grace.toMillis()), TimeUnit.MILLISECONDS);
        });
    }

    // --- threads ------------------------------------------------------------------------------

    void execute(Runnable drain) {
        pool.execute(drain);
    }

    ScheduledFuture<?> schedule(long millis, Runnable task) {
        return timer.schedule(task, Math.max(0, millis), TimeUnit.MILLISECONDS);
    }

    void workAdded() {
        synchronized (idle) {
            work++;
        }
    }

    void workDone() {
        synchronized (idle) {
            work--;
            done++;
            idle.notifyAll();
        }
    }

    /**
     * Waits until no session has work queued or running, and none arrived during a short quiet spell
     * (work handed to other threads often comes back through {@code access}), at most {@code limit}.
     */
    public void awaitIdle(Duration limit) {
        long end = System.nanoTime() + limit.toNanos();
        synchronized (idle) {
            try {
                while (true) {
                    while (work > 0) {
                        long left = end - System.nanoTime();
                        if (left <= 0) {
                            return;
                        }
                        idle.wait(Math.max(1, TimeUnit.NANOSECONDS.toMillis(left)));
                    }
                    long seen = done;
                    idle.wait(10);
                    if (work == 0 && done == seen) {
                        return;
                    }
                    if (System.nanoTime() > end) {
                        return;
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Closes every session and stops the threads. */
    public void shutdown() {
        for (UiSession session : List.copyOf(sessions.values())) {
            session.close();
        }
        awaitIdle(Duration.ofSeconds(5));
        timer.shutdownNow();
        pool.shutdown();
    }
}
