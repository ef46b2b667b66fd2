package de.dn.synapse.ui;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.UiEvent;
import de.dn.synapse.web.WebProxyService;

import java.util.function.Consumer;

/**
 * The media viewer pane: the browser renders the item, the server only sets its attributes. Play/pause is a client call; "ended",
 * "failed" and "loaded" are reported back.
 */
public final class MediaView extends Component {

  public static final EventType<UiEvent> ENDED = EventType.plain("ended");
  public static final EventType<UiEvent> FAILED = EventType.plain("failed");
  public static final EventType<UiEvent> LOADED = EventType.plain("loaded");

  /**
   * Incremented by show() and clear() so the "generation" attribute changes on every call, even
   * when the same address is shown again. The first show() sends 1.
   */
  private int generation;

  @Override
  public String tag() {
    return "syn-media";
  }

  public MediaView testId(String value) {
    setTestId(value);
    return this;
  }

  /**
   * Shows a media item served through the given endpoint. {@code address} becomes the source, {@code kind} tells the client how to
   * render it; every call bumps the generation so the client reloads.
   */
  public void show(WebProxyService.Endpoint endpoint, String address, String kind, String title, boolean autoplay) {
    setAttribute("port", endpoint.port());
    setAttribute("plain-port", endpoint.plainPort());
    setAttribute("public-url", endpoint.publicUrl());
    setAttribute("src", address);
    setAttribute("kind", kind);
    // A null title is sent as an empty string.
    setAttribute("title", title == null ? "" : title);
    setAttribute("autoplay", autoplay);
    setAttribute("generation", ++generation);
  }

  public void clear() {
    // Only the source is emptied; port, kind, title and the other attributes keep their last
    // values.
    setAttribute("src", "");
    setAttribute("generation", ++generation);
  }

  /** Sets how images are framed: {@code actual} shows them at actual size, anything else fits them. */
  public MediaView zoom(String mode) {
    setAttribute("zoom", "actual".equals(mode) ? "actual" : "fit");
    return this;
  }

  /** Sets the rotation of an image in degrees, normalised to 0..359. */
  public MediaView rotation(int degrees) {
    // floorMod keeps negative input in range, so -90 becomes 270 and 450 becomes 90.
    setAttribute("rotation", Math.floorMod(degrees, 360));
    return this;
  }

  public void play() {
    callClient("control", "play");
  }

  public void pause() {
    callClient("control", "pause");
  }

  public void onEnded(Runnable handler) {
    on(ENDED, event -> handler.run());
  }

  public void onFailed(Consumer<String> handler) {
    on(FAILED, event -> handler.accept(event.string("reason", "")));
  }

  public void onLoaded(Consumer<UiEvent> handler) {
    on(LOADED, handler::accept);
  }
}
