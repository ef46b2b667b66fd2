package de.dn.synapse.ui;

import de.dn.jsd.api.session.Session;
import de.dn.jsd.widgets.Button;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.net.NetAdapter;
import de.dn.synapse.net.NetworkApi;
import de.dn.synapse.net.Peer;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The top-bar network symbol. Its states:
 *
 * <ol>
 *   <li><b>Service stopped</b> - the Network service is missing or not running.</li>
 *   <li><b>No Synapse network</b> - no Synapse-Net card is up, or no Ethernet card is up.</li>
 *   <li><b>No peers</b> - the network is up but no peer is known yet.</li>
 *   <li><b>Synapse network</b> - the network is up and at least one peer is known.</li>
 * </ol>
 */
public final class NetworkSymbol {

  private final Button button = new Button().icon("lan").iconOnly().variant("text").testId("os-network");
  private final Kernel kernel;
  /**
   * The key of the last painted state. It starts empty, and a real key always contains "|", so the
   * first poll always paints.
   */
  private String shown = "";
  private ScheduledFuture<?> timer;

  public NetworkSymbol(Kernel kernel, Runnable open) {
    this.kernel = kernel;
    button.tooltip("Netzwerk");
    button.onClick(event -> open.run());
  }

  public Button button() {
    return button;
  }

  /** Polls the network state every three seconds, repainting only when the symbol changes. */
  public NetworkSymbol follow(Session session, ScheduledExecutorService scheduler) {
    // The task cancels itself once the session has closed. Fixed delay means a slow poll never
    // overlaps the next one.
    timer = scheduler.scheduleWithFixedDelay(() -> {
      if (session.isClosed()) {
        timer.cancel(false);
        return;
      }
      String[] state = state();
      String key = String.join("|", state);
      // The whole triple is compared, tooltip included, so a change in card or peer counts also
      // repaints.
      if (!key.equals(shown)) {
        shown = key;
        // The poll runs on the scheduler thread, so the button is only touched inside
        // session.access.
        session.access(() -> button.icon(state[0]).variant(state[1]).tooltip(state[2]));
      }
    }, 0, 3, TimeUnit.SECONDS);
    return this;
  }

  private String[] state() {
    NetworkApi network = kernel.extension(NetworkApi.class).orElse(null);
    if (network == null || !network.isRunning()) {
      return new String[] {"lan", "danger", "Netzwerk: Dienst gestoppt"};
    }
    List<NetAdapter> cards = network.adapters();
    NetAdapter syn = cards.stream().filter(NetAdapter::synapse).filter(NetAdapter::up).findFirst().orElse(null);
    long ethUp = cards.stream().filter(NetAdapter::ethernet).filter(NetAdapter::up).count();
    List<Peer> peers = network.peers();
    long direct = peers.stream().filter(Peer::direct).count();
    // The tooltip is built before the checks, so the no-network, no-peers and peers states all
    // carry the counts. Only the stopped service gets fixed text.
    String tooltip = "Netzwerk · " + ethUp + " Ethernet-Karte(n) aktiv"
        + (syn == null ? " · keine Synapse-Net-Karte aktiv" : " · " + syn.name() + " " + syn.address())
        + " · " + peers.size() + " Knoten, " + direct + " direkt";
    // This is checked before peers, so known peers still show "danger" while no Synapse-Net card
    // or no Ethernet card is up.
    if (syn == null || ethUp == 0) {
      return new String[] {"lan", "danger", tooltip};
    }
    if (peers.isEmpty()) {
      return new String[] {"lan", "text", tooltip};
    }
    return new String[] {"hub", "tonal", tooltip};
  }
}
