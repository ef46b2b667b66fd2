package de.dn.synapse.ui;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventHandler;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.HandlerRegistration;
import de.dn.jsd.api.event.ValueEvent;

/**
 * The passkey client surface: a custom element that runs the WebAuthn ceremony in the browser and reports back one result event.
 * {@link #request(String)} sets the options JSON as an attribute.
 */
public final class PasskeyView extends Component {

  /**
   * The one event that carries the ceremony's outcome as its value.
   */
  public static final EventType<ValueEvent> RESULT = EventType.of("result", ValueEvent::new);

  @Override
  public String tag() {
    return "syn-passkey";
  }

  /** Starts a ceremony with the {@code PublicKeyCredentialCreation}/{@code RequestOptions} JSON. */
  public PasskeyView request(String json) {
    // The JSON is forwarded unchanged; building it correctly is the caller's job.
    setAttribute("request", json);
    return this;
  }

  public PasskeyView testId(String value) {
    setTestId(value);
    return this;
  }

  /**
   * The returned registration lets the caller remove the handler again.
   */
  public HandlerRegistration onResult(EventHandler<ValueEvent> handler) {
    return on(RESULT, handler);
  }
}
