package de.dn.synapse.kernel;

/** What kind of work a process represents. */
public enum ProcessKind {
    /** Core or OS process. */
    SYSTEM,
    /** Long-running service. */
    SERVICE,
    /** Open app. */
    APP,
    /** Host control process. */
    HOST,
    /** Finite job. */
    JOB
}
