/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.api.transport;

import de.dn.jsd.core.session.Internals;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** An HTTP answer: status, content type (may be absent), body and headers. Immutable. */
public final class HttpResult {

    static {
        Internals.results(new Internals.Results() {
            @Override
            public int status(HttpResult result) {
                return result.status;
            }

            @Override
            public String contentType(HttpResult result) {
                return result.contentType;
            }

            @Override
            public byte[] body(HttpResult result) {
                return result.body;
            }

            @Override
            public Map<String, String> headers(HttpResult result) {
                return result.headers;
            }
        });
    }

    private final int status;
    private final String contentType;
    private final byte[] body;
    private final Map<String, String> headers;

    private HttpResult(int status, String contentType, byte[] body, Map<String, String> headers) {
        this.status = status;
        this.contentType = contentType;
        this.body = body == null ? new byte[0] : body;
        this.headers = Collections.unmodifiableMap(headers);
    }

    public static HttpResult of(int status, String contentType, byte[] body) {
        return new HttpResult(status, contentType, body, new LinkedHashMap<>());
    }

    public static HttpResult text(int status, String text) {
        return of(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public static HttpResult html(String html) {
        return of(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    public static HttpResult notFound() {
        return text(404, "Nicht gefunden");
    }

    public HttpResult withHeader(String name, String value) {
        Map<String, String> next = new LinkedHashMap<>(headers);
        next.put(name, value);
        return new HttpResult(status, contentType, body, next);
    }
}
