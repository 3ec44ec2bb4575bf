/*
 * Swing window that lets the user pick a cellar file and run synchronisation sessions with a
 * mobile device. The constructor registers the window as the Server's listener, builds the
 * widgets, fills the IP label and restores the last path from prefs.txt. Pressing start, or
 * calling setOcPath, saves the path and builds a SyncEngine pointing at the cellar and tempDb.db.
 * It then hands the engine to the Server and runs Server.start on a new thread while the path
 * controls stay disabled. The Server posts its events back through SwingUtilities.invokeLater, and
 * onDisconnect re-enables the controls and, in auto-start mode after a success, starts the next
 * session.
 */
package dorleno;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import opencellar.framework.CellarApplication;

/**
 * Serves as both listener types: ServerListener callbacks come from the Server given to the
 * constructor, and SyncEngineListener callbacks come from the engine built in
 * startServerActionPerformed, which registers this window as its listener.
 */
public class MainFrame extends javax.swing.JFrame implements ServerListener, SyncEngineListener {
    
    public MainFrame(Server server) {
        this.server = server;
        this.server.setListener(this);
        initComponents();
        try {
            // The address shown is whatever getLocalHost resolves to, which on a machine with
            // several interfaces is only one of them; any failure, such as an unresolvable host
            // name, falls back to the error text.
            java.net.InetAddress iphost = java.net.InetAddress.getLocalHost();
            myIp.setText("Adresse IP à saisir sur l'appareil mobile : " + iphost.getHostAddress());
        }
        catch (Exception ex) {
            myIp.setText("Impossible de trouver l'adresse IP.");
        }
        // Must follow initComponents because it writes into the ocPath field; a restored path only
        // fills the field and does not start the server.
        loadPref();        
    }
    
    /**
     * When true, onDisconnect restarts the server after each successful session, so the window
     * keeps serving one device after another.
     */
    boolean autoStart = false;
    public void setAutoStart(boolean v) {
        autoStart = v;
    }
    
    /**
     * Fills the path and starts at once, without the file-format check that browseDir applies; an
     * empty path makes the start do nothing. Focus then goes to the log area, since the start
     * disables the path field and both buttons.
     */
    public void setOcPath(String path) {
        ocPath.setText(path);
        startServerActionPerformed(null);
        this.requestFocusInWindow();
        logView.requestFocusInWindow();
    }
    
    /**
     * One Server is reused for every session; each start replaces its SyncEngine.
     */
    private Server server = null;
    
    /**
     * Builds and lays out the widgets with the GroupLayout from org.jdesktop.layout; the numbers
     * are preferred pixel sizes, for example the log pane at 526 wide by 248 high.
     */
    private void initComponents() {

        startServer = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        logView = new javax.swing.JTextArea();
        firstSync = new javax.swing.JCheckBox();
        jLabel1 = new javax.swing.JLabel();
        jSeparator1 = new javax.swing.JSeparator();
        ocPath = new javax.swing.JTextField();
        browseDir = new javax.swing.JButton();
        showDebugMessage = new javax.swing.JCheckBox();
        myIp = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();

        // System exit on close also ends a server thread that is still blocked in accept.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("iOpenCellar Sync Service - version 0.2.c");
        setResizable(false);

        startServer.setText("Démarrer le serveur");
        startServer.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                startServerActionPerformed(evt);
            }
        });

        logView.setColumns(20);
        logView.setEditable(false);
        logView.setRows(5);
        jScrollPane1.setViewportView(logView);

        firstSync.setText("Je souhaite initialiser la cave de l'appareil mobile avec les vins de la cave PC / Mac");

        jLabel1.setText("Emplacement de la cave (.oc)");

        browseDir.setText("...");
        browseDir.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                browseDirActionPerformed(evt);
            }
        });

        // Debug output is on by default; onDebug reads this box at each call, so toggling it takes
        // effect during a session.
        showDebugMessage.setSelected(true);
        showDebugMessage.setText("Afficher des messages de debuggage");

        // Placeholder text that the constructor replaces with the address or an error message.
        myIp.setText("%ip");

        jLabel2.setText("Veuillez fermer votre cave avant de démarrer la synchronisation");

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 526, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(showDebugMessage, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 437, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(firstSync)
                            .add(layout.createSequentialGroup()
                                .add(jLabel1)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(ocPath, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 330, Short.MAX_VALUE)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(browseDir))))
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(myIp, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 379, Short.MAX_VALUE)
                        .add(18, 18, 18)
                        .add(startServer))
                    .add(jSeparator1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 526, Short.MAX_VALUE)
                    .add(jLabel2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 526, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel1)
                    .add(browseDir)
                    .add(ocPath, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(firstSync)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(showDebugMessage)
                .add(18, 18, 18)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(startServer)
                    .add(myIp))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 10, Short.MAX_VALUE)
                .add(jLabel2)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(jSeparator1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 10, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jScrollPane1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 248, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        // Sizes the frame to the preferred sizes above; with resizing disabled this stays the
        // window size.
        pack();
    }
    
    /**
     * Does nothing while no path is set. The path is saved before anything else, so a later launch
     * restores it even if the session fails. A new SyncEngine is made for every start. Both it and
     * the Server name tempDb.db, the file the Server fills from the device before engine.process()
     * and sends back after it. The first-sync box is read only here, so changing it mid-session
     * has no effect until the next start.
     */
    private void startServerActionPerformed(java.awt.event.ActionEvent evt) {
        if (ocPath.getText().equals(""))
            return;
        savePref();
        SyncEngine engine = new SyncEngine();
        engine.setOcPath(ocPath.getText());
        engine.setDbPath("tempDb.db");
        engine.setFirstSync(firstSync.isSelected());
        engine.setListener(this);
        this.server.setSyncEngine(engine);
        log("Serveur démarré, en attente de connexion....");
        // server.start blocks in accept and socket I/O, so it runs on its own thread to keep the
        // window responsive; the controls are then disabled so the path cannot change and no
        // second start is issued while a session runs.
        createThread();
        startServer.setEnabled(false);
        browseDir.setEnabled(false);
        ocPath.setEnabled(false);
    }
    
    /**
     * A rejected choice clears the field, which also makes the start button do nothing until a
     * valid path is set; cancelling the dialog leaves the field unchanged.
     */
    private void browseDirActionPerformed(ActionEvent evt) {
        JFileChooser chooser = new JFileChooser();
        chooser.setAcceptAllFileFilterUsed(false);
        // With the accept-all filter removed, OCFileFilter is the only filter offered.
        chooser.setFileFilter(new OCFileFilter());
        int ret = chooser.showOpenDialog(this);
        if (ret == JFileChooser.APPROVE_OPTION) {
            String path = chooser.getSelectedFile().getAbsolutePath();
            if (CellarApplication.isValidOpenCellarFile(path))
                ocPath.setText(path);
            else {
                ocPath.setText("");
                JOptionPane.showMessageDialog(this, "Format de fichier non reconnu.", "iOpenCellar", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    /**
     * Each call starts a new thread that ends when Server.start returns after one session;
     * onDisconnect may call this again for the next one.
     */
    private final void createThread() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                server.start();
            }
        });
        thread.start();
    }

    /**
     * Reached through Server.onError, which posts it with invokeLater, so this log append runs on
     * the event thread.
     */
    public void onError(final Server server, final Exception ex) {
        // main thread!
        log("onError() -> " + ex.toString());
    }
    
    public void onConnect(final Server server) {
        // main thread!
        log("Connecté à " + server.getDeviceName());
    }

    /**
     * Status 0 means success, any other value failure. Clearing firstSync after every session
     * means an initial copy of the desktop cellar must be requested again each time. In auto-start
     * mode only a successful session restarts the server; after a failure the user must press
     * start.
     */
    public void onDisconnect(final Server server, int status) {
        // main thread!
        if (status == 0)
            log("Toutes les tâches terminées avec succés.");
        else
            log("Toutes les tâches terminées avec erreur.");
        startServer.setEnabled(true);
        browseDir.setEnabled(true);
        ocPath.setEnabled(true);
        firstSync.setSelected(false);
        if (autoStart && status == 0) {
            startServerActionPerformed(null);
            this.requestFocusInWindow();
            logView.requestFocusInWindow();
        }
    }
    
    /**
     * Overwrites prefs.txt in the working directory with the path as one line without a trailing
     * newline; write errors are only printed, so the session still starts.
     */
    private void savePref() {
        File pref = new File("prefs.txt");
        Writer output = null;
        try {
            output = new BufferedWriter(new FileWriter(pref));
            output.write(ocPath.getText());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (output != null) {
                try {
                    output.close();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Reads only the first line, matching what savePref writes; a missing or empty file leaves the
     * field as it was.
     */
    private void loadPref() {
        File pref = new File("prefs.txt");
        if (!pref.exists())
            return;
        BufferedReader input = null;
        try {
            input = new BufferedReader(new FileReader(pref));
            String line = null;
            if ((line = input.readLine()) != null) {
                ocPath.setText(line);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Only BEGIN_SEND_CELLAR is tested; Server posts it and END_SEND_CELLAR, so any other id logs
     * the finished text.
     */
    public void onMessage(Server server, int messageId) {
        if (messageId == server.BEGIN_SEND_CELLAR)
            log("Envoi de la cave en cours...");
        else
            log("Envoi de la cave terminée !");
    }
    
    /**
     * Swing text components are to be changed on the event thread, which holds for the Server
     * callbacks since they arrive through invokeLater.
     */
    public void log(String message) {
        logView.append(message);
        logView.append("\n");
    }
    
    /**
     * Widgets created in initComponents; they are null until the constructor has run it.
     */
    private JButton browseDir;
    private JCheckBox firstSync;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JScrollPane jScrollPane1;
    private JSeparator jSeparator1;
    private JTextArea logView;
    private JLabel myIp;
    private JTextField ocPath;
    private JCheckBox showDebugMessage;
    private JButton startServer;

    public void onError(SyncEngine engine, Exception ex) {
        log("onError() -> " + ex.toString());
    }

    /**
     * Receives both the engine's messages and the Server's own trace lines forwarded by
     * Server.onDebug; the checkbox filters both.
     */
    public void onDebug(SyncEngine engine, String message) {
        if (showDebugMessage.isSelected())
            log("onDebug() -> " + message);
    }

    /**
     * Log marker for the engine run, which Server starts between receiving and sending the device
     * base.
     */
    public void onSyncStart(SyncEngine engine) {
        log("onSyncStart()");
    }

    public void onSyncEnd(SyncEngine engine) {
        log("onSyncEnd()");
    }
    
}
