/*
 * Tests the DHCP service end to end with udhcpc in two Linux network namespaces joined by a veth
 * pair. The test process builds the namespaces and link with ip commands, then runs this class's
 * main as the server inside one namespace. It runs udhcpc in the other namespace with a hook
 * script that logs each event to a file. The server prints READY once up and runs until its stdin
 * closes, which clean does after the test before deleting both namespaces. Without root, iproute2
 * or udhcpc the test is skipped.
 */
package de.dn.synapse.net.dhcp;

import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.module.ModuleContext;
import de.dn.synapse.net.firewall.Firewall;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Der DHCP-Dienst vergibt und verlängert eine Adresse an {@code udhcpc}. Server und Client
 * sitzen je in einem eigenen Netzwerk-Namensraum, verbunden durch ein veth-Paar – kein
 * Broadcast erreicht das Netz des Rechners. Der Server ist ein eigener Prozess (diese Klasse
 * als {@code main}) im Namensraum des Servers.
 */
class DhcpNetnsTest {

    @TempDir
    Path temp;

    /**
     * Names carry the PID so that runs in different processes do not collide.
     */
    final String server = "syndhcp-s" + ProcessHandle.current().pid();
    final String client = "syndhcp-c" + ProcessHandle.current().pid();
    /**
     * Every child started, so that clean can end them all.
     */
    final List<Process> started = new ArrayList<>();

    /** The DHCP service as the module sets it up, in a kernel of its own; ends when stdin closes. */
    public static void main(String[] args) throws Exception {
        // args[0] is the server home. The pool holds eleven addresses, leases last 60 seconds, and
        // the server address is the one the test puts on the server's veth.
        Path home = Path.of(args[0]);
        Registry registry = new Registry(home.resolve("registry.json"));
        registry.put("services/dhcp/config/address", "10.231.0.1");
        registry.put("services/dhcp/config/poolStart", "10.231.0.100");
        registry.put("services/dhcp/config/poolEnd", "10.231.0.110");
        registry.put("services/dhcp/config/leaseSeconds", 60);
        Kernel kernel = new Kernel(home, registry, Executors.newSingleThreadScheduledExecutor());
        kernel.extend(Firewall.class, new Firewall(registry, home));
        new DhcpModule().start(new ModuleContext("dhcp", kernel, line -> { }));
        kernel.processes().startService("dhcp");
        // Printed only after startService returns. The test waits for this exact line before
        // starting the client.
        System.out.println("READY");
        System.out.flush();
        // Reads until end of stream, then exits explicitly, since the kernel's scheduler thread is
        // not a daemon.
        while (System.in.read() >= 0) {
            // until the test closes the pipe
        }
        System.exit(0);
    }

    /**
     * Runs a command with its output discarded and returns the exit code, or -1 if it has not
     * ended within 20 seconds.
     */
    static int sh(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        return process.waitFor(20, TimeUnit.SECONDS) ? process.exitValue() : -1;
    }

    /**
     * Like sh, but fails the test on any nonzero code and shows the command.
     */
    void must(String... command) throws IOException, InterruptedException {
        assertEquals(0, sh(command), () -> String.join(" ", command));
    }

    @AfterEach
    void clean() throws Exception {
        // Closing stdin lets the server's main end by itself. destroy covers udhcpc.
        for (Process process : started) {
            process.getOutputStream().close();
            process.destroy();
            process.waitFor(10, TimeUnit.SECONDS);
        }
        // Exit codes are ignored, as the namespaces may never have been created.
        sh("ip", "netns", "del", server);
        sh("ip", "netns", "del", client);
    }

    @Test
    void aClientInANamespaceGetsAndRenewsItsLease() throws Exception {
        Assumptions.assumeTrue(Files.isExecutable(Path.of("/sbin/udhcpc")) || Files.isExecutable(Path.of("/usr/sbin/udhcpc")),
                "udhcpc fehlt (Debian-Paket udhcpc)");
        // The first namespace creation doubles as the privilege check, so a failure skips the test
        // instead of failing it.
        Assumptions.assumeTrue(sh("ip", "netns", "add", server) == 0,
                "keine Netzwerk-Namensräume (root und iproute2 nötig)");
        must("ip", "netns", "add", client);
        // PID modulo 100000 keeps each name at most nine characters, inside Linux's 15-character
        // interface name limit.
        String veth = "vsd" + ProcessHandle.current().pid() % 100000;
        must("ip", "link", "add", veth + "s", "type", "veth", "peer", "name", veth + "c");
        must("ip", "link", "set", veth + "s", "netns", server);
        must("ip", "link", "set", veth + "c", "netns", client);
        for (String[] step : new String[][] {
                {server, "ip", "addr", "add", "10.231.0.1/24", "dev", veth + "s"},
                {server, "ip", "link", "set", veth + "s", "up"},
                {server, "ip", "link", "set", "lo", "up"},
                // The broadcast answer needs a route; it stays on the veth.
                {server, "ip", "route", "add", "default", "dev", veth + "s"},
                {client, "ip", "link", "set", veth + "c", "up"}}) {
            // The first element names the namespace, and the rest runs inside it through ip netns
            // exec.
            List<String> command = new ArrayList<>(List.of("ip", "netns", "exec", step[0]));
            command.addAll(Arrays.asList(step).subList(1, step.length));
            must(command.toArray(String[]::new));
        }

        Path home = Files.createDirectories(temp.resolve("server"));
        // Uses Surefire's test class path when run under Maven, otherwise the JVM's own, so the
        // child finds this class and the kernel.
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // Launched through ip netns exec, so the server's sockets live in the server namespace.
        Process java = new ProcessBuilder("ip", "netns", "exec", server,
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classpath,
                DhcpNetnsTest.class.getName(), home.toString()).redirectErrorStream(true).start();
        started.add(java);
        BufferedReader output = new BufferedReader(new InputStreamReader(java.getInputStream()));
        String line;
        // Skips the server's log lines. If the stream ends first, line is null and the assertion
        // fails.
        while ((line = output.readLine()) != null && !line.equals("READY")) {
            // log lines of the server
        }
        assertEquals("READY", line, "server did not start");

        Path events = temp.resolve("events");
        Path script = temp.resolve("script");
        // The address goes onto the interface, so the renewal can go out as unicast.
        Files.writeString(script, "#!/bin/sh\ncase \"$1\" in\n"
                + "  deconfig) ip addr flush dev \"$interface\" ;;\n"
                + "  bound|renew) ip addr replace \"$ip/${mask:-24}\" dev \"$interface\" ;;\n"
                + "esac\necho \"$1 $ip\" >> " + events + "\n");
        Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwx------"));
        // -f keeps udhcpc in the foreground, -s names the hook, and -t 5 with -T 1 allows five
        // discover tries one second apart.
        Process udhcpc = new ProcessBuilder("ip", "netns", "exec", client, "udhcpc", "-f", "-i", veth + "c",
                "-s", script.toString(), "-t", "5", "-T", "1").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        started.add(udhcpc);
        String bound = awaitEvent(events, "bound ");
        String address = bound.substring("bound ".length());
        // The bound address must lie in the configured pool, and the server must have written it
        // to its registry file.
        assertTrue(address.matches("10\\.231\\.0\\.1(0\\d|10)"), bound);
        assertTrue(Files.readString(home.resolve("registry.json")).contains(address));

        // SIGUSR1 makes udhcpc renew now: a unicast REQUEST that the server must acknowledge.
        must("kill", "-USR1", Long.toString(Stream.concat(Stream.of(udhcpc.toHandle()), udhcpc.descendants())
                .filter(p -> p.info().command().map(c -> c.endsWith("udhcpc") || c.endsWith("busybox")).orElse(false))
                .findFirst().orElseThrow().pid()));
        assertEquals("renew " + address, awaitEvent(events, "renew "));
    }

    /**
     * Checks the event file every 100 ms for 150 rounds, about 15 seconds, and returns the first
     * line with the prefix. Lines with other prefixes, such as deconfig, are skipped. The return
     * after fail is never reached, because fail throws.
     */
    static String awaitEvent(Path events, String prefix) throws Exception {
        for (int i = 0; i < 150; i++) {
            if (Files.exists(events)) {
                for (String line : Files.readAllLines(events)) {
                    if (line.startsWith(prefix)) {
                        return line;
                    }
                }
            }
            Thread.sleep(100);
        }
        fail("no " + prefix.trim() + " event: " + (Files.exists(events) ? Files.readAllLines(events) : "none"));
        return null;
    }
}
