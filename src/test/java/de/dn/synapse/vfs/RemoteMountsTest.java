package de.dn.synapse.vfs;

import de.dn.synapse.Wait;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.vfs.drivers.FtpDriver;
import de.dn.synapse.vfs.drivers.HttpDriver;
import de.dn.synapse.vfs.drivers.LocalDriver;
import de.dn.synapse.vfs.drivers.NfsDriver;
import de.dn.synapse.vfs.drivers.S3Driver;
import de.dn.synapse.vfs.drivers.SftpDriver;
import de.dn.synapse.vfs.drivers.SmbDriver;
import de.dn.synapse.vfs.drivers.WebDavDriver;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.handlers.resource.PathResourceManager;
import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.apache.catalina.Context;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Jede Anbindung aus dem Einhänge-Dialog gegen einen echten Server auf 127.0.0.1 (Ports 24100–24199):
 * einhängen, auflisten, lesen, schreiben, umbenennen, löschen, aushängen – und ein falsches Passwort.
 */
class RemoteMountsTest {

    /**
     * The one account every server accepts; the refusal checks swap in a different password.
     */
    static final String USER = "anna";
    static final String PASSWORD = "geheim";

    @TempDir
    Path home;
    /**
     * Root folder of every server in a test, created inside the temporary home.
     */
    Path served;
    Vfs vfs;
    /**
     * Stop actions run in the order the servers registered them.
     */
    final List<AutoCloseable> stops = new ArrayList<>();

    @BeforeEach
    void setUp() throws IOException {
        served = Files.createDirectories(home.resolve("server"));
        vfs = new Vfs(new Registry(home.resolve("registry.json")), home);
        // A type must be registered before vfs.mount can be called with its name, so all eight are
        // added up front.
        for (VfsType type : List.of(LocalDriver.TYPE, SftpDriver.TYPE, FtpDriver.TYPE, SmbDriver.TYPE, NfsDriver.TYPE,
                WebDavDriver.TYPE, S3Driver.TYPE, HttpDriver.TYPE)) {
            vfs.register(type);
        }
        vfs.ensureDefault();
        // Creates the folder every mount in this class is placed on.
        vfs.mkdirs("/srv/netz");
    }

    @AfterEach
    void tearDown() throws Exception {
        // Vfs closes first, so drivers end their sessions while the servers are still up.
        vfs.close();
        for (AutoCloseable stop : stops) {
            stop.close();
        }
    }

    /** Der Weg des Dialogs „Speicher einhängen“ und danach alles, was die Dateien damit tun. */
    void exercise(String type, Map<String, String> options, Path serverFolder) throws IOException {
        // The list right after mounting makes the driver reach the server before any change is
        // made.
        vfs.mount("netz", type, options, "/srv/netz");
        vfs.list("/srv/netz");
        vfs.mkdir("/srv/netz/ordner");
        vfs.writeText("/srv/netz/ordner/a.txt", "Hallo Netz");
        // Exactly one name is expected, so the listing must show the new file and nothing the
        // server adds itself.
        assertEquals(List.of("a.txt"), vfs.list("/srv/netz/ordner").stream().map(VfsEntry::name).toList());
        assertEquals("Hallo Netz", vfs.readText("/srv/netz/ordner/a.txt", 100));
        vfs.move("/srv/netz/ordner/a.txt", "/srv/netz/ordner/b.txt");
        assertTrue(vfs.stat("/srv/netz/ordner/a.txt").isEmpty());
        // "Hallo Netz" is 10 ASCII characters, so the size after the move must be 10 bytes.
        assertEquals(10, vfs.stat("/srv/netz/ordner/b.txt").orElseThrow().size());
        // S3 passes null because its objects are stored in the blob store's own layout under
        // served, not at ordner/b.txt.
        if (serverFolder != null) {
            assertEquals("Hallo Netz", Files.readString(serverFolder.resolve("ordner/b.txt")));
        }
        // The folder still holds b.txt, so this delete has to remove a folder that is not empty.
        vfs.delete("/srv/netz/ordner");
        assertTrue(vfs.stat("/srv/netz/ordner").isEmpty());
        if (serverFolder != null) {
            assertFalse(Files.exists(serverFolder.resolve("ordner")));
        }
        vfs.unmount("netz");
        // After unmount, the path must no longer count as a mount point.
        assertFalse(vfs.isMountPoint("/srv/netz"));
    }

    /** Ein falsches Passwort: die Probe des Dialogs scheitert mit der Meldung des Treibers. */
    void refused(String type, Map<String, String> options, String message) throws IOException {
        // A driver that connects lazily may let mount succeed, so list is inside the same block to
        // force the login.
        IOException failure = assertThrows(IOException.class, () -> {
            vfs.mount("falsch", type, options, "/srv/netz");
            vfs.list("/srv/netz");
        });
        // Runs after the failure so the next call can mount on /srv/netz again; refused is always
        // called last in a test.
        vfs.unmount("falsch");
        assertTrue(failure.getMessage().contains(message), failure.getMessage());
    }

    static Map<String, String> with(Map<String, String> options, String key, String value) {
        // The option maps come from Map.of and cannot be changed, so one value is replaced in a
        // copy.
        Map<String, String> copy = new HashMap<>(options);
        copy.put(key, value);
        return copy;
    }

    @Test
    void sftp() throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(24101);
        // The host key is generated into the temporary home, so every run gets a new one.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(home.resolve("hostkey.ser")));
        server.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // Roots the SFTP view at served, so remote paths land in the folder exercise inspects.
        server.setFileSystemFactory(new VirtualFileSystemFactory(served));
        server.start();
        stops.add(server::stop);
        // Includes a 60-second cache setting; exercise still expects every listing to show its own
        // changes at once.
        Map<String, String> options = Map.of("host", "127.0.0.1", "port", "24101", "user", USER,
                "password", PASSWORD, "cache", "ttl", "cacheSeconds", "60");
        exercise("sftp", options, served);
        // A folder holding a link to another folder: deleting it removes the link, not what it points to.
        Files.writeString(Files.createDirectories(served.resolve("bleibt")).resolve("x.txt"), "x");
        // The relative link ../bleibt, inside weg, points at the sibling folder holding x.txt.
        Files.createSymbolicLink(Files.createDirectories(served.resolve("weg")).resolve("link"), Path.of("../bleibt"));
        // exercise unmounted at its end, so the share is mounted again.
        vfs.mount("netz", "sftp", options, "/srv/netz");
        vfs.delete("/srv/netz/weg");
        assertFalse(Files.exists(served.resolve("weg")));
        assertTrue(Files.exists(served.resolve("bleibt/x.txt")));
        vfs.unmount("netz");
        // For SFTP the expected message names host and port; the FTP and SMB messages name only
        // the host.
        refused("sftp", with(options, "password", "falsch"), "Anmeldung an 127.0.0.1:24101 abgelehnt.");
    }

    @Test
    void ftpAndFtps() throws Exception {
        Path keystore = home.resolve("ftp.jks");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "ftp", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-validity", "2", "-keystore", keystore.toString(), "-storetype", "JKS",
                "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        // Waits up to 60 seconds; stderr is merged into stdout, so the assertion message shows
        // keytool's full output.
        assertTrue(keytool.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, keytool.exitValue(), new String(keytool.getInputStream().readAllBytes()));

        FtpServerFactory factory = new FtpServerFactory();
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(served.toString());
        // Without WritePermission, the user could only read, and the write steps of exercise would
        // fail.
        user.setAuthorities(List.<Authority>of(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        ListenerFactory plain = new ListenerFactory();
        plain.setServerAddress("127.0.0.1");
        plain.setPort(24102);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        // Passive data connections use a fixed port range, so every FTP socket the test opens
        // stays in its port block.
        data.setPassivePorts("24110-24119");
        plain.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", plain.createListener());
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore.toFile());
        ssl.setKeystorePassword("changeit");
        ListenerFactory secure = new ListenerFactory();
        secure.setServerAddress("127.0.0.1");
        secure.setPort(24103);
        secure.setSslConfiguration(ssl.createSslConfiguration());
        // Explicit TLS: the client connects in plain text on 24103 and then upgrades, matching
        // tls=explicit below.
        secure.setImplicitSsl(false);
        DataConnectionConfigurationFactory secureData = new DataConnectionConfigurationFactory();
        // A separate passive range keeps the two listeners from competing for data ports.
        secureData.setPassivePorts("24120-24129");
        secure.setDataConnectionConfiguration(secureData.createDataConnectionConfiguration());
        factory.addListener("tls", secure.createListener());
        FtpServer server = factory.createServer();
        server.start();
        stops.add(server::stop);

        Map<String, String> options = Map.of("host", "127.0.0.1", "port", "24102", "user", USER, "password", PASSWORD);
        exercise("ftp", options, served);
        // The refusal is checked only on the plain listener; the TLS listener is then run through
        // exercise on its own.
        refused("ftp", with(options, "password", "falsch"), "Anmeldung an 127.0.0.1 abgelehnt.");
        exercise("ftp", Map.of("host", "127.0.0.1", "port", "24103", "user", USER, "password", PASSWORD,
                "tls", "explicit"), served);
    }

    @Test
    void s3() throws Exception {
        Properties properties = new Properties();
        // The jclouds filesystem provider keeps the blobs as files under served.
        properties.setProperty("jclouds.filesystem.basedir", served.toString());
        BlobStore store = ContextBuilder.newBuilder("filesystem").overrides(properties)
                .build(BlobStoreContext.class).getBlobStore();
        // The bucket has to exist before S3Proxy is started on top of the store.
        store.createContainerInLocation(null, "eimer");
        S3Proxy proxy = S3Proxy.builder().blobStore(store).endpoint(URI.create("http://127.0.0.1:24104"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "schluessel", PASSWORD).build();
        proxy.start();
        stops.add(proxy::stop);
        // The test waits for the STARTED state because start can return before the proxy accepts
        // requests.
        Wait.until(() -> proxy.getState().equals("STARTED"), () -> "S3Proxy: " + proxy.getState());
        // The prefix keeps everything the driver writes under one key prefix inside the bucket.
        Map<String, String> options = Map.of("endpoint", "http://127.0.0.1:24104", "bucket", "eimer",
                "accessKey", "schluessel", "secretKey", PASSWORD, "prefix", "daten");
        exercise("s3", options, null);
        refused("s3", with(options, "secretKey", "falsch"), "Anmeldung abgelehnt");
    }

    @Test
    void httpListingIsReadOnly() throws Exception {
        Files.createDirectories(served.resolve("pub"));
        Files.writeString(served.resolve("pub/liesmich.txt"), "Hallo Web");
        // The Basic header a client sends for USER and PASSWORD; any other header value is
        // refused.
        String expected = "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        // Directory listing is turned on so that folder URLs return a page of names the driver can
        // list.
        var files = Handlers.resource(new PathResourceManager(served)).setDirectoryListingEnabled(true);
        Undertow server = Undertow.builder().addHttpListener(24105, "127.0.0.1").setHandler(exchange -> {
            // Every request without exactly the expected header gets 401 before any file is
            // served.
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.setStatusCode(401);
                exchange.endExchange();
                return;
            }
            files.handleRequest(exchange);
        }).build();
        server.start();
        stops.add(server::stop);

        Map<String, String> options = Map.of("url", "http://127.0.0.1:24105/", "user", USER, "password", PASSWORD);
        vfs.mount("web", "http", options, "/srv/netz");
        // The root listing must show pub as a folder, not as a file.
        assertTrue(vfs.list("/srv/netz").stream().anyMatch(e -> e.name().equals("pub") && e.directory()));
        assertEquals(List.of("liesmich.txt"), vfs.list("/srv/netz/pub").stream().map(VfsEntry::name).toList());
        assertEquals("Hallo Web", vfs.readText("/srv/netz/pub/liesmich.txt", 100));
        assertTrue(vfs.readOnly("/srv/netz/pub"));
        // A write must fail on this read-only mount.
        assertThrows(IOException.class, () -> vfs.writeText("/srv/netz/pub/neu.txt", "x"));
        vfs.unmount("web");
        refused("http", with(options, "password", "falsch"), "Anmeldung abgelehnt");
    }

    @Test
    void smb() throws Exception {
        // Skips the test on machines without the samba server binary.
        Assumptions.assumeTrue(Files.isExecutable(Path.of("/usr/sbin/smbd")), "smbd fehlt (Debian samba)");
        Path state = Files.createDirectories(home.resolve("samba"));
        Path conf = state.resolve("smb.conf");
        Files.writeString(conf, String.join("\n", "[global]", "server role = standalone server",
                "smb ports = 24106", "interfaces = 127.0.0.1", "bind interfaces only = yes",
                "private dir = " + state, "lock directory = " + state, "state directory = " + state,
                "cache directory = " + state, "pid directory = " + state, "ncalrpc dir = " + state.resolve("rpc"),
                "passdb backend = tdbsam:" + state.resolve("passdb.tdb"), "log file = " + state.resolve("log"),
                "load printers = no", "printcap name = /dev/null", "disable spoolss = yes",
                "map to guest = never", "[daten]", "path = " + served, "read only = no", "force user = root", ""));
        // smbpasswd -a adds an account that already exists in the system, so the current user is
        // used.
        String unixUser = System.getProperty("user.name");
        Process password = new ProcessBuilder("smbpasswd", "-c", conf.toString(), "-s", "-a", unixUser)
                .redirectErrorStream(true).start();
        // With -s, smbpasswd reads the password twice from stdin; closing the stream lets it
        // finish.
        password.getOutputStream().write((PASSWORD + "\n" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
        password.getOutputStream().close();
        assertTrue(password.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, password.exitValue(), new String(password.getInputStream().readAllBytes()));
        // smbd stays in the foreground so destroy reaches it, and its output goes to a file
        // instead of filling a pipe.
        Process smbd = new ProcessBuilder("/usr/sbin/smbd", "--foreground", "-s", conf.toString())
                .redirectErrorStream(true).redirectOutput(state.resolve("smbd.out").toFile()).start();
        stops.add(() -> {
            // Children are ended first, so the processes smbd starts for connections do not
            // outlive it.
            smbd.descendants().forEach(ProcessHandle::destroy);
            smbd.destroy();
            smbd.waitFor(10, TimeUnit.SECONDS);
        });
        // The test waits until smbd accepts connections, since starting the process does not mean
        // it is listening yet.
        Wait.forPort(24106);
        Map<String, String> options = Map.of("host", "127.0.0.1", "port", "24106", "share", "daten",
                "user", unixUser, "password", PASSWORD);
        exercise("smb", options, served);
        refused("smb", with(options, "password", "falsch"), "Anmeldung an 127.0.0.1 abgelehnt.");
    }

    @Test
    void webdav() throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createDirectories(home.resolve("tomcat")).toString());
        tomcat.setHostname("127.0.0.1");
        tomcat.setPort(24107);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // An empty context path with served as its base maps every URL path onto that folder.
        Context context = tomcat.addContext("", served.toString());
        var dav = Tomcat.addServlet(context, "dav", new WebdavServlet());
        // Without readonly set to false, the servlet would refuse the writes that exercise makes.
        dav.addInitParameter("readonly", "false");
        // Tomcat answers PROPFIND only with listings on.
        dav.addInitParameter("listings", "true");
        context.addServletMappingDecoded("/*", "dav");
        String expected = "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        // Requests without the expected Basic header get 401 and never reach the servlet.
        Filter login = (request, response, chain) -> {
            if (expected.equals(((HttpServletRequest) request).getHeader("Authorization"))) {
                chain.doFilter(request, response);
            } else {
                ((HttpServletResponse) response).sendError(401);
            }
        };
        FilterDef definition = new FilterDef();
        definition.setFilterName("login");
        definition.setFilter(login);
        context.addFilterDef(definition);
        // Maps the filter to every URL, so even PROPFIND listings require the header.
        FilterMap map = new FilterMap();
        map.setFilterName("login");
        map.addURLPatternDecoded("/*");
        context.addFilterMap(map);
        tomcat.start();
        stops.add(() -> {
            // stop and then destroy free the port and the Tomcat resources for the next test.
            tomcat.stop();
            tomcat.destroy();
        });
        Map<String, String> options = Map.of("url", "http://127.0.0.1:24107/", "user", USER, "password", PASSWORD);
        exercise("webdav", options, served);
        refused("webdav", with(options, "password", "falsch"), "Anmeldung abgelehnt");
    }

    @Test
    void nfs() throws Exception {
        // Skips the test when the NFS server binary is missing.
        Assumptions.assumeTrue(Files.isExecutable(Path.of("/usr/bin/ganesha.nfsd")), "ganesha.nfsd fehlt (Debian nfs-ganesha, nfs-ganesha-vfs)");
        Path state = Files.createDirectories(home.resolve("ganesha"));
        // nfs-client asks the portmapper on port 111; one that already runs is used as it is.
        if (!Wait.listening(111)) {
            // Without a portmapper already listening and no rpcbind to start, the test is skipped.
            Assumptions.assumeTrue(Files.isExecutable(Path.of("/usr/sbin/rpcbind")), "rpcbind fehlt (Debian rpcbind)");
            Process rpcbind = new ProcessBuilder("/usr/sbin/rpcbind", "-f", "-w").redirectErrorStream(true)
                    .redirectOutput(state.resolve("rpcbind.out").toFile()).start();
            stops.add(() -> {
                rpcbind.destroy();
                rpcbind.waitFor(10, TimeUnit.SECONDS);
            });
            // The test waits until the portmapper answers before ganesha starts and registers with
            // it.
            Wait.forPort(111);
        }
        Path conf = state.resolve("ganesha.conf");
        // NFSv3 over TCP only, with every service port fixed inside the test range and bound to
        // loopback. Kerberos is off, and served is exported read-write with no root squashing and
        // plain sys authentication.
        Files.writeString(conf, String.join("\n",
                "NFS_CORE_PARAM { NFS_Port = 24108; MNT_Port = 24109; NLM_Port = 24130; Rquota_Port = 24131;",
                "  Protocols = 3; Bind_addr = 127.0.0.1; }",
                "NFS_KRB5 { Active_krb5 = false; }",
                "EXPORT { Export_Id = 1; Path = " + served + "; Pseudo = /daten; Access_Type = RW;",
                "  Squash = No_Root_Squash; SecType = sys; Protocols = 3; Transports = TCP; FSAL { Name = VFS; } }", ""));
        // Runs in the foreground, with its log and pid file in the state folder instead of system
        // paths.
        Process ganesha = new ProcessBuilder("/usr/bin/ganesha.nfsd", "-F", "-f", conf.toString(),
                "-L", state.resolve("ganesha.log").toString(), "-p", state.resolve("ganesha.pid").toString())
                .redirectErrorStream(true).redirectOutput(state.resolve("ganesha.out").toFile()).start();
        stops.add(() -> {
            ganesha.destroy();
            ganesha.waitFor(20, TimeUnit.SECONDS);
        });
        // The test waits for the NFS port, since the process may still be starting.
        Wait.forPort(24108);
        // The NFS driver takes no user or password; the export is the server-side path of served.
        exercise("nfs", Map.of("host", "127.0.0.1", "export", served.toString()), served);
        // The failure case is an export path the server does not offer; the message must name that
        // path.
        refused("nfs", Map.of("host", "127.0.0.1", "export", "/gibt/es/nicht"), "/gibt/es/nicht");
    }
}
