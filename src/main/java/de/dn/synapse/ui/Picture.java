package de.dn.synapse.ui;

import de.dn.jsd.api.component.Component;

/**
 * An inline image. The {@code src} is restricted to a {@code data:image/} URI, so the element can display only inline image data and
 * never fetch a URL.
 */
public final class Picture extends Component {

  @Override
  public String tag() {
    return "syn-picture";
  }

  public Picture testId(String value) {
    setTestId(value);
    return this;
  }

  /** Binds a {@code data:image/...} URI; anything else (and null) is dropped so nothing renders. */
  public Picture src(String dataUrl) {
    // The prefix check is case-sensitive, so "DATA:image/..." is also replaced by an empty source.
    setAttribute("src", dataUrl != null && dataUrl.startsWith("data:image/") ? dataUrl : "");
    return this;
  }

  public Picture alt(String text) {
    setAttribute("alt", text == null ? "" : text);
    return this;
  }

  /** Maximum rendered width in pixels. */
  public Picture maxWidth(int pixels) {
    // The value is not checked; zero or negative widths are passed on as given.
    setAttribute("max-width", pixels);
    return this;
  }
}
