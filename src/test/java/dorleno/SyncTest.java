/*
 * Runs whole sync exchanges over a local socket. Each test starts a Server on its own thread with
 * a SyncEngine, connects a client on port 62000, and waits for the server thread. It then checks
 * the cellar file, the device database and the collected errors. Because the engine posts events
 * with invokeLater, every exchange ends by flushing the Swing event queue before the assertions
 * read errors.
 */
package dorleno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import device.Device;

/** The sync job: Server and SyncEngine wired as MainFrame wires them, the device stand-in playing the device. */
public class SyncTest implements ServerListener, SyncEngineListener {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Bounds each test at 30 seconds, so a blocked read or join fails the test instead of hanging
     * it.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(30);

    /**
     * Only the onError callbacks add to this list, and they run on the Swing event thread; the
     * tests read it only after sync or send has flushed that thread.
     */
    private final List<String> errors = new ArrayList<String>();

    @Test
    public void deviceAndCellarExchangeTheirWines() throws Exception {
        // Device quantity 4 replaces the cellar's 6 for Margaux 2015, and Sancerre, present only
        // on the device, is appended to the cellar; the device then receives all three wines back.
        File cellar = cellar("Margaux;2015;6", "Chablis;2018;3");
        File db = database("('Margaux', 2015, 4)", "('Sancerre', 2020, 2)");
        sync(cellar, false, db);
        assertEquals(Arrays.asList(), errors);
        assertEquals(Arrays.asList("CAVE 1", "Margaux;2015;4", "Chablis;2018;3", "Sancerre;2020;2"),
                Files.readAllLines(cellar.toPath(), StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("Chablis 2018 3", "Margaux 2015 4", "Sancerre 2020 2"), wines(db));
    }

    @Test
    public void firstSyncFillsTheDeviceWithTheCellar() throws Exception {
        // With firstSync set, the device's Sancerre row is dropped and the cellar file must stay
        // byte for byte as written.
        File cellar = cellar("Margaux;2015;6", "Chablis;2018;3");
        byte[] before = Files.readAllBytes(cellar.toPath());
        File db = database("('Sancerre', 2020, 2)");
        sync(cellar, true, db);
        assertEquals(Arrays.asList(), errors);
        assertEquals(Arrays.asList("Chablis 2018 3", "Margaux 2015 6"), wines(db));
        assertArrayEquals(before, Files.readAllBytes(cellar.toPath()));
    }

    @Test
    public void headerWithoutSpaceIsRefused() throws Exception {
        // An empty cellar is enough here: the header "1234" has no space before a device name, and
        // the server is expected to report that.
        send(cellar(), "1234\r\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(errors.toString(), errors.contains("java.lang.Exception: Entête non valide."));
    }

    @Test
    public void databaseCutShortIsNotMerged() throws Exception {
        File cellar = cellar("Margaux;2015;6");
        byte[] before = Files.readAllBytes(cellar.toPath());
        byte[] db = Files.readAllBytes(database("('Margaux', 2015, 4)").toPath());
        // For an N-byte database, the header claims N + 100 bytes, so the stream ends short;
        // exactly one error is expected, and the cellar must not change.
        byte[] header = ((db.length + 100) + " phone\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] message = Arrays.copyOf(header, header.length + db.length);
        System.arraycopy(db, 0, message, header.length, db.length);
        send(cellar, message);
        assertEquals(Arrays.asList("java.io.IOException: Base de l'appareil incomplète."), errors);
        assertArrayEquals(before, Files.readAllBytes(cellar.toPath()));
    }

    @Test
    public void fileThatIsNotACellarLeavesTheDatabaseAsItCame() throws Exception {
        // An empty notes.oc has no header line, so the format check fails; the device database
        // must come back identical.
        File notCellar = tmp.newFile("notes.oc");
        File db = database("('Sancerre', 2020, 2)");
        byte[] before = Files.readAllBytes(db.toPath());
        sync(notCellar, false, db);
        assertEquals(1, errors.size());
        assertArrayEquals(before, Files.readAllBytes(db.toPath()));
    }

    private File cellar(String... wines) throws Exception {
        File file = tmp.newFile("cave.oc");
        List<String> lines = new ArrayList<String>(Arrays.asList(wines));
        lines.add(0, "CAVE 1");
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        return file;
    }

    /**
     * Each row is an SQL values tuple, and all rows are joined into one INSERT, so at least one
     * row is required.
     */
    private File database(String... rows) throws Exception {
        File file = tmp.newFile("device.db");
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file)) {
            Statement st = db.createStatement();
            st.execute("CREATE TABLE wine (name TEXT, vintage INTEGER, quantity INTEGER)");
            st.execute("INSERT INTO wine VALUES " + String.join(", ", rows));
        }
        return file;
    }

    private static List<String> wines(File file) throws Exception {
        List<String> wines = new ArrayList<String>();
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file)) {
            // Sorted by name, so the assertions do not depend on insertion order.
            ResultSet rs = db.createStatement().executeQuery("SELECT name, vintage, quantity FROM wine ORDER BY name");
            while (rs.next())
                wines.add(rs.getString(1) + " " + rs.getInt(2) + " " + rs.getInt(3));
        }
        return wines;
    }

    private Thread startServer(File cellar, boolean firstSync) {
        // as MainFrame.startServerActionPerformed and createThread
        Server server = new Server();
        server.setListener(this);
        SyncEngine engine = new SyncEngine();
        engine.setOcPath(cellar.getPath());
        // Fixed to tempDb.db in the working directory for every test.
        engine.setDbPath("tempDb.db");
        engine.setFirstSync(firstSync);
        engine.setListener(this);
        server.setSyncEngine(engine);
        // server.start runs on its own thread, so the calling thread can act as the device.
        Thread thread = new Thread(server::start);
        thread.start();
        return thread;
    }

    private void sync(File cellar, boolean firstSync, File db) throws Exception {
        Thread thread = startServer(cellar, firstSync);
        whenListening(() -> {
            Device.main(new String[] { "localhost", db.getPath(), "phone" });
            return null;
        });
        // Waits at most 10 seconds for the server thread to finish the exchange.
        thread.join(10000);
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Sends these bytes as the device would, then ends the stream. */
    private void send(File cellar, byte[] bytes) throws Exception {
        Thread thread = startServer(cellar, false);
        try (Socket socket = whenListening(() -> new Socket("localhost", 62000))) {
            socket.getOutputStream().write(bytes);
            // Half-closes the socket: the server sees end of stream while this side can still
            // read.
            socket.shutdownOutput();
            thread.join(10000);
        }
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** The server thread may not listen yet: try again for a few seconds. */
    private static <T> T whenListening(Callable<T> call) throws Exception {
        // Makes up to 51 attempts, 100 ms apart, for about 5 seconds in all; only ConnectException
        // is retried, and the 51st failure is rethrown.
        for (int i = 0; ; i++) {
            try {
                return call.call();
            }
            catch (ConnectException ex) {
                if (i == 50)
                    throw ex;
                Thread.sleep(100);
            }
        }
    }

    /**
     * Both onError overloads store ex.toString(), the text the tests compare against, for example
     * "java.io.IOException: Base de l'appareil incomplète."
     */
    public void onError(Server server, Exception ex) {
        errors.add(ex.toString());
    }

    public void onError(SyncEngine engine, Exception ex) {
        errors.add(ex.toString());
    }

    /**
     * The remaining events are ignored, since only errors matter to these tests.
     */
    public void onConnect(Server server) { }

    public void onDisconnect(Server server, int status) { }

    public void onMessage(Server server, int messageId) { }

    public void onDebug(SyncEngine engine, String message) { }

    public void onSyncStart(SyncEngine engine) { }

    public void onSyncEnd(SyncEngine engine) { }
}
