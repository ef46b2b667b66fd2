/*
 * Lists the lifecycle states of a process, each carrying a German label, and alive() treats
 * STARTING, RUNNING and STOPPING as not yet ended.
 */
package de.dn.synapse.kernel;

public enum ProcessState {

   STARTING("startet"),
   RUNNING("läuft"),
   STOPPING("stoppt"),
   EXITED("beendet"),
   FAILED("fehlgeschlagen");

   private final String label;

   ProcessState(String label) {
      this.label = label;
   }

   /** German display label. */
   public String label() {
      return label;
   }

   public boolean alive() {
      return this == STARTING || this == RUNNING || this == STOPPING;
   }
}
