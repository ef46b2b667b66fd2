package de.dn.synapse.kernel;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Message bus. Endpoints are named locally on each node
 * ({@code bind("audio", handler)}); delivery routes on the address prefix:
 * unprefixed, "local", own node id or own node name → dispatch directly
 * against the local handler. Any other node is handed over to the installed
 * remote transport.
 *
 * <p>Request/reply is synchronous: the caller waits on the reply — with a
 * timeout, while the handler runs on the bus's own worker pool.
 */
public final class MessageBus {

    /** Handles an inbound message; the returned map becomes the response body. */
    @FunctionalInterface
    public interface Handler {
        Map<String, Object> handle(Message message) throws Exception;
    }

    /** Transport to a remote node. */
    @FunctionalInterface
    public interface RemoteTransport {
        Map<String, Object> deliver(String nodeId, Message message, Duration timeout)
                throws Exception;
    }

    public static final class BusException extends Exception {
        public BusException(String message) {
            super(message);
        }
    }

    private final Kernel kernel;
    private final Map<String, Handler> endpoints = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        var thread = new Thread(runnable, "syn-bus");
        thread.setDaemon(true);
        return thread;
    });
    private volatile RemoteTransport remote;

    public MessageBus(Kernel kernel) {
        this.kernel = kernel;
    }

    /** Binds a local endpoint; the returned Runnable unbinds it again. */
    public Runnable bind(String endpoint, Handler handler) {
        // A slash is rejected because an unprefixed address containing one would be read as
        // node/endpoint.
        if (endpoint.contains("/") || endpoint.isBlank()) {
            throw new IllegalArgumentException("Endpoint names contain no '/': " + endpoint);
        }
        // Binding is exclusive. A second bind throws rather than replacing the handler.
        if (endpoints.putIfAbsent(endpoint, handler) != null) {
            throw new IllegalStateException("Endpoint already bound: " + endpoint);
        }
        // The two-argument remove unbinds only this handler, so a stale unbind leaves a later
        // rebinding in place.
        return () -> endpoints.remove(endpoint, handler);
    }

    public List<String> endpoints() {
        return List.copyOf(new TreeSet<>(endpoints.keySet()));
    }

    public void remoteTransport(RemoteTransport transport) {
        this.remote = transport;
    }

    /** Is this address on the local node? */
    public boolean isLocal(String node) {
        // An address without a node part yields null here, so it counts as local. Node id must
        // match exactly, while node name is compared ignoring case.
        return node == null || node.isEmpty()
                || node.equals("local")
                || node.equals(kernel.nodeId())
                || node.equalsIgnoreCase(kernel.nodeName());
    }

    /** Addressed request/reply — to {@code node/endpoint} or plain endpoint. */
    public Map<String, Object> request(String to, String topic, Map<String, Object> body,
                                       Duration timeout) throws BusException {
        return request(Message.of(kernel.nodeId() + "/client", to, topic, body), timeout);
    }

    /** Request/reply with a prepared message. */
    public Map<String, Object> request(Message message, Duration timeout)
            throws BusException {
        String node = Message.nodeOf(message.to());
        if (isLocal(node)) return deliverLocal(message, timeout);
        // Reads the volatile field once, so a concurrent change between the null check and the
        // call cannot swap the transport.
        var transport = remote;
        if (transport == null) {
            throw new BusException("Netzwerkdienst läuft nicht – " + message.to() + " ist nicht erreichbar");
        }
        try {
            return transport.deliver(node, message, timeout);
        } catch (BusException e) {
            throw e;
        } catch (Exception e) {
            throw new BusException(node + ": " + (e.getMessage() == null ? e.toString() : e.getMessage()));
        }
    }

    /** Dispatch to a local endpoint. */
    public Map<String, Object> deliverLocal(Message message, Duration timeout)
            throws BusException {
        String endpoint = Message.endpointOf(message.to());
        Handler handler = endpoints.get(endpoint);
        if (handler == null) {
            throw new BusException("Kein Endpunkt '" + endpoint + "' auf " + kernel.nodeName());
        }
        // The handler runs on the bus pool so the caller can stop waiting at the timeout.
        Future<Map<String, Object>> reply = pool.submit(() -> handler.handle(message));
        try {
            // Timeout is truncated to whole milliseconds. Below 1 ms this gives 0, which fails
            // unless the reply is already done. A null handler result becomes an empty map.
            Map<String, Object> result = reply.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
            return result == null ? Map.of() : result;
        } catch (TimeoutException e) {
            // Interrupts the handler thread. A handler that ignores interrupts keeps running.
            reply.cancel(true);
            throw new BusException("Zeitüberschreitung bei " + message.to());
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            throw new BusException(endpoint + ": "
                    + (cause.getMessage() == null ? cause : cause.getMessage()));
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
            throw new BusException("Unterbrochen");
        }
    }

    public void shutdown() {
        // Interrupts running handlers. Later deliveries fail with RejectedExecutionException from
        // submit.
        pool.shutdownNow();
    }
}
