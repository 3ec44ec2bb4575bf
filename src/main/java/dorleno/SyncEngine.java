/*
 * Merges a cellar file with a device's SQLite wine table, then copies the whole cellar back into
 * that table. process() validates and reads the cellar and opens the database at dbPath. Unless
 * firstSync is set, it applies the device's rows to the cellar and rewrites the cellar file, and
 * in every case it then replaces the table's contents. ocPath and dbPath must be set before
 * process(). Each progress event is passed to the listener on the Swing event thread, so listener
 * code runs later than, and apart from, the thread running process().
 */
package dorleno;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import javax.swing.SwingUtilities;

import opencellar.framework.CellarApplication;
import opencellar.framework.Wine;

public class SyncEngine implements SyncEngineListener {

    private String ocPath = null;
    private String dbPath = null;
    /**
     * When true, the device's rows are ignored and the cellar file is not written; the table only
     * receives the cellar's wines.
     */
    private boolean firstSync = false;
    /**
     * May stay null, in which case every event is dropped.
     */
    private SyncEngineListener listener;

    public void setOcPath(String path) {
        this.ocPath = path;
    }

    public void setDbPath(String path) {
        this.dbPath = path;
    }

    public void setFirstSync(boolean v) {
        this.firstSync = v;
    }

    public void setListener(SyncEngineListener listener) {
        this.listener = listener;
    }

    /**
     * Any exception, from the format check to the commit, is reported through onError instead of
     * being thrown. onSyncEnd follows after success or a caught exception, so the listener sees a
     * start and an end around each run.
     */
    public void process() {
        onSyncStart(this);
        try {
            if (!CellarApplication.isValidOpenCellarFile(ocPath))
                throw new Exception("Format de fichier non reconnu : " + ocPath);
            onDebug(this, "SyncEngine->process(), lecture de la cave " + ocPath);
            List<Wine> wines = CellarApplication.readWines(ocPath);
            // The database is opened only after the cellar has been validated and read, so a file
            // that is not a cellar leaves the database untouched.
            Connection db = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
            try {
                Statement st = db.createStatement();
                // Creates the table if the received database lacks it, so the SELECT and DELETE
                // below find it.
                st.execute("CREATE TABLE IF NOT EXISTS wine (name TEXT, vintage INTEGER, quantity INTEGER)");
                if (!firstSync) {
                    // les quantités de l'appareil font foi, ses nouveaux vins entrent dans la cave
                    onDebug(this, "SyncEngine->process(), mise à jour de la cave");
                    // Matching uses exact name and vintage. Example: a cellar with Margaux 2015 ×6
                    // and Chablis 2018 ×3, merged with device rows Margaux 2015 ×4 and Sancerre
                    // 2020 ×2, gives Margaux 4, Chablis 3, and then Sancerre 2 appended at the
                    // end. A duplicate device row finds the earlier match, including an appended
                    // one, so the last row's quantity wins.
                    ResultSet rs = st.executeQuery("SELECT name, vintage, quantity FROM wine");
                    while (rs.next()) {
                        Wine wine = find(wines, rs.getString(1), rs.getInt(2));
                        if (wine == null)
                            wines.add(new Wine(rs.getString(1), rs.getInt(2), rs.getInt(3)));
                        else
                            wine.quantity = rs.getInt(3);
                    }
                    rs.close();
                    // The cellar is written before the table is touched, so a failure below leaves
                    // the merged cellar already on disk.
                    CellarApplication.writeWines(ocPath, wines);
                }
                // la base de l'appareil reçoit tous les vins de la cave
                onDebug(this, "SyncEngine->process(), mise à jour de la base de l'appareil");
                // With autocommit off, the DELETE and every INSERT take effect through the single
                // commit below; an exception before it skips that commit.
                db.setAutoCommit(false);
                st.executeUpdate("DELETE FROM wine");
                PreparedStatement insert = db.prepareStatement("INSERT INTO wine (name, vintage, quantity) VALUES (?, ?, ?)");
                for (Wine wine : wines) {
                    insert.setString(1, wine.name);
                    insert.setInt(2, wine.vintage);
                    insert.setInt(3, wine.quantity);
                    insert.executeUpdate();
                }
                db.commit();
            }
            finally {
                db.close();
            }
        }
        catch (Exception ex) {
            onError(this, ex);
        }
        onSyncEnd(this);
    }

    /**
     * Scans the list in order with case-sensitive name equality and returns the first match, or
     * null when none matches.
     */
    private static Wine find(List<Wine> wines, String name, int vintage) {
        for (Wine wine : wines) {
            if (wine.name.equals(name) && wine.vintage == vintage)
                return wine;
        }
        return null;
    }

    /**
     * Each forwarding method reads listener when it is called and posts the call with invokeLater,
     * so it returns before the listener runs.
     */
    public void onError(final SyncEngine engine, final Exception ex) {
        // not on main thread!
        if (listener != null)
            SwingUtilities.invokeLater(() -> listener.onError(engine, ex));
    }

    public void onDebug(final SyncEngine engine, final String message) {
        if (listener != null)
            SwingUtilities.invokeLater(() -> listener.onDebug(engine, message));
    }

    public void onSyncStart(final SyncEngine engine) {
        if (listener != null)
            SwingUtilities.invokeLater(() -> listener.onSyncStart(engine));
    }

    public void onSyncEnd(final SyncEngine engine) {
        if (listener != null)
            SwingUtilities.invokeLater(() -> listener.onSyncEnd(engine));
    }
}
