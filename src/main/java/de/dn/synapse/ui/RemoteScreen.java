package de.dn.synapse.ui;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.UiEvent;
import de.dn.jsd.api.session.Session;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * A live view of an arbitrary framebuffer. It binds no protocol, only two primitives: a client canvas that frames are drawn into, and
 * a pump that snapshots a {@link Source} and streams the damaged rectangle once the client ACKs the previous frame (no ACK, no frame;
 * no damage, no frame).
 *
 * <p>Damage up to {@code PNG_LIMIT} pixels ships as lossless PNG, larger damage as JPEG, capped at 20 frames/s.
 */
public final class RemoteScreen extends Component {

  /**
   * The live framebuffer the client sees.
   */
  public interface Source {
    /**
     * The current framebuffer image.
     */
    BufferedImage image();

    /**
     * The monitor protecting {@link #image()}; it is held while a frame is copied.
     */
    Object lock();
  }

  /**
   * What the server does with the client's input. Press and release arrive separately. key() carries the resolved X11 keysym;
   * keyCode() also carries the physical key name, and its default delegates to key() when a keysym is known.
   */
  public interface Input {
    void pointer(int x, int y, int buttonMask);

    void key(int keysym, boolean down);

    default void keyCode(String code, int keysym, boolean down) {
      // A keysym of 0 means none was resolved, and the default drops the key. An implementation
      // must override this to act on the code alone.
      if (keysym != 0) {
        key(keysym, down);
      }
    }

    /**
     * Synchronises the server to the client's lock state, as reported by the client; default: ignored.
     */
    default void locks(int state) {
    }
  }

  /**
   * Client to server: viewer ready (initial paint, reconnect).
   */
  public static final EventType<UiEvent> READY = EventType.plain("ready");
  /**
   * Client to server: the previous frame was painted (drives the next one).
   */
  public static final EventType<UiEvent> ACK = EventType.plain("ack");
  /**
   * Client to server: pointer x/y/mask.
   */
  public static final EventType<UiEvent> POINTER = EventType.plain("pointer");

  /**
   * Client to server: key keysym, code, down and lock state.
   */
  public static final EventType<UiEvent> KEY = EventType.plain("key");

  /**
   * Capture ceiling.
   */
  private static final int FRAMES_PER_SECOND = 20;
  /**
   * Send again after this much silence - resilience against a lost ACK.
   */
  private static final long ACK_TIMEOUT_MILLIS = 1_500;

  /**
   * Damage this small (or smaller) ships as lossless PNG; larger damage ships as JPEG.
   */
  private static final int PNG_LIMIT = 96 * 96;

  static {
    // Keeps ImageIO from buffering through temporary files, so encoding stays in memory.
    ImageIO.setUseCache(false);
  }

  private final Session session;
  /**
   * Damage accumulates under its own small lock and the frame pump drains the union, so update bursts coalesce into at most one
   * canvas paint per pump tick.
   */
  private final Object damageLock = new Object();
  /**
   * The union of all damage since the last frame; null means none. It is guarded by damageLock
   * together with full.
   */
  private Rectangle damaged;
  private boolean full;
  /**
   * The active source; null while detached.
   */
  private volatile Source source;
  /**
   * 0 = client ready for the next frame; else the send time of an unACKed frame.
   */
  private volatile long awaitingAckSince;
  /**
   * Set by the first READY and never cleared; until then the pump sends nothing.
   */
  private volatile boolean clientReady;
  private ScheduledFuture<?> pump;
  /**
   * Last lock state forwarded to input.locks(); -1 = none yet.
   */
  private int reportedLocks = -1;

  public RemoteScreen(Session session) {
    this.session = session;
    on(READY, event -> {
      clientReady = true;
      // A reconnecting client has a blank canvas, so any pending ACK is dropped and a full frame
      // is forced.
      awaitingAckSince = 0;
      damageAll();
    });
    on(ACK, event -> awaitingAckSince = 0);
  }

  @Override
  public String tag() {
    return "syn-remote";
  }

  public RemoteScreen testId(String value) {
    setTestId(value);
    return this;
  }

  /**
   * Scaling mode: {@code native} shows the screen 1:1, anything else fits it.
   */
  public RemoteScreen scaling(String mode) {
    setAttribute("scaling", "native".equals(mode) ? "native" : "fit");
    return this;
  }

  /**
   * A line of plain text shown on the canvas; empty (or null) clears it.
   */
  public RemoteScreen message(String text) {
    setAttribute("message", text == null ? "" : text);
    return this;
  }

  /**
   * Starts framing the given source; call detach/re-attach to switch screens, frame() becomes a no-op when disconnected.
   */
  public void attach(Source source, ScheduledExecutorService scheduler) {
    detach();
    // Reset so the first lock state seen with the new source is forwarded.
    reportedLocks = -1;
    this.source = source;
    damageAll();
    // 1000 / 20 = 50 ms between the end of one tick and the start of the next. A slow encode
    // stretches the gap instead of stacking ticks.
    pump = scheduler.scheduleWithFixedDelay(this::frame, 0, 1000 / FRAMES_PER_SECOND, TimeUnit.MILLISECONDS);
  }

  /**
   * Stops framing.
   */
  public void detach() {
    if (pump != null) {
      pump.cancel(false);
      pump = null;
    }
    // Once cleared, any tick still running returns at its null check.
    source = null;
  }

  /**
   * Routes canvas input to the server.
   */
  public void onInput(Input input) {
    on(POINTER, event -> input.pointer(event.integer("x", 0), event.integer("y", 0), event.integer("mask", 0)));
    on(KEY, event -> {
      int keysym = event.integer("sym", 0);
      String code = event.string("code", "");
      // Neither a keysym nor a code: there is nothing to route.
      if (keysym == 0 && code.isEmpty()) {
        return;
      }
      boolean down = event.bool("down", false);
      // A changed lock state is forwarded once, on the press of a key that is not itself a lock key.
      int locks = event.integer("locks", -1);
      // -1 means the client sent no lock state. Presses of keys whose code ends in "Lock" are
      // skipped so that the key's own effect is not applied twice.
      if (down && locks >= 0 && locks != reportedLocks && !code.endsWith("Lock")) {
        reportedLocks = locks;
        input.locks(locks);
      }
      input.keyCode(code, keysym, down);
    });
  }

  /**
   * Focuses the client's input proxy.
   */
  public void focus() {
    callClient("focusInput");
  }

  /**
   * Marks a rectangle of the source image dirty.
   */
  public void damage(int x, int y, int width, int height) {
    synchronized (damageLock) {
      Rectangle rect = new Rectangle(x, y, width, height);
      // The union is a bounding box. For example, (0,0,10,10) and (100,100,10,10) give
      // (0,0,110,110), which is sent as one frame.
      damaged = damaged == null ? rect : damaged.union(rect);
    }
  }

  /**
   * Marks the whole screen dirty.
   */
  public void damageAll() {
    synchronized (damageLock) {
      full = true;
    }
  }

  private void frame() {
    try {
      Source current = source;
      if (current == null || !clientReady || session.isClosed()) {
        return;
      }
      long waiting = awaitingAckSince;
      // Without an ACK, sending resumes after 1500 ms instead of stalling forever.
      if (waiting != 0 && System.currentTimeMillis() - waiting < ACK_TIMEOUT_MILLIS) {
        return; // client still painting - hold the damage for the next ACK
      }
      Rectangle region;
      boolean whole;
      synchronized (damageLock) {
        // Damage is taken and cleared in one step; damage that arrives afterwards waits for the
        // next tick.
        if (!full && damaged == null) {
          return; // unchanged screen: idle encoding and idle painting
        }
        region = damaged;
        whole = full;
        damaged = null;
        full = false;
      }
      BufferedImage frame;
      int screenWidth;
      int screenHeight;
      synchronized (current.lock()) {
        BufferedImage screen = current.image();
        if (screen == null) {
          return;
        }
        screenWidth = screen.getWidth();
        screenHeight = screen.getHeight();
        // Damage is clipped to the current screen size. Damage lying fully outside the screen is
        // dropped here, because it was already cleared.
        Rectangle part = whole ? new Rectangle(0, 0, screenWidth, screenHeight)
            : region.intersection(new Rectangle(0, 0, screenWidth, screenHeight));
        if (part.isEmpty()) {
          return;
        }
        // Snapshot under the source's lock.
        frame = new BufferedImage(part.width, part.height, BufferedImage.TYPE_INT_RGB);
        // The negative offset moves the damaged part to the copy's origin.
        frame.getGraphics().drawImage(screen, -part.x, -part.y, null);
        region = part;
      }
      // The limit is 9216 pixels, so a 96x96 or 100x92 region ships as PNG and a 100x100 region as
      // JPEG.
      boolean png = region.width * region.height <= PNG_LIMIT;
      String data = Base64.getEncoder().encodeToString(png ? png(frame) : jpeg(frame));
      Rectangle sent = region;
      // Marked as pending before the draw is queued; ACK or READY resets it to 0.
      awaitingAckSince = System.currentTimeMillis();
      // The full screen size goes with every frame, along with the region's x and y, so the client
      // can place the partial image.
      session.access(() -> callClient("draw", Integer.toString(screenWidth), Integer.toString(screenHeight), Integer.toString(sent.x),
          Integer.toString(sent.y), png ? "image/png" : "image/jpeg", data));
    } catch (IOException | RuntimeException e) {
      // The damage taken for this frame is not restored, so the failed region is repainted only by
      // later damage.
      awaitingAckSince = 0; // no frame is pending, so the next tick may send again
    }
  }

  private static byte[] png(BufferedImage frame) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
    ImageIO.write(frame, "png", out);
    return out.toByteArray();
  }

  private static byte[] jpeg(BufferedImage frame) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream(65536);
    // next() throws if no JPEG writer is registered; the catch in frame() turns that into a
    // skipped frame.
    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
    try (MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out)) {
      ImageWriteParam param = writer.getDefaultWriteParam();
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      param.setCompressionQuality(0.85f);
      writer.setOutput(stream);
      writer.write(null, new IIOImage(frame, null, null), param);
    } finally {
      // Disposed even when writing fails, releasing the writer's resources.
      writer.dispose();
    }
    return out.toByteArray();
  }
}
