/*
 * Single-connection TCP server on port 62000 that trades a database file with a mobile device.
 * start() accepts one client, and process() then runs four steps in order: read a text header
 * giving byte size and device name, save that many bytes to tempDb.db, let the SyncEngine update
 * it, and send the file back prefixed by its size. Each step returns false after reporting its own
 * error, which skips the later steps. Events reach the listener through
 * SwingUtilities.invokeLater, so a Swing listener is called on the event thread although start()
 * runs elsewhere.
 */
package dorleno;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Implements ServerListener so start() can call these forwarding methods on itself; each passes
 * the event on to the registered listener.
 */
public class Server implements ServerListener {
    
    public Server() {
        
    }

    /**
     * Set before start(); updateCellar ends the session when it is still null.
     */
    private SyncEngine engine = null;
    public void setSyncEngine(SyncEngine se) {
        this.engine = se;
    }
    
    /**
     * Fixed wildcard address text; the ServerSocket below is created without a bind address, which
     * also listens on all interfaces.
     */
    public final String getLocalAddress() {
        return "0.0.0.0";
    }
    
    /**
     * Runs one whole session on the calling thread and returns only after the client is done, so
     * it must not run on the event thread. The disconnect status is 1 when binding, accepting or
     * stream setup failed and 0 otherwise; a step in process() that stops early reports through
     * onError but leaves the status at 0.
     */
    public void start() {
        printDebug("start()");
        
        onDebug(engine, "Server->start()");
        
        boolean error = false;
        
        try {
            // Binding fails, for example, when another session or program already holds the port.
            server = new ServerSocket(port);
        }
        catch (IOException e) {
            onDebug(engine, "Server->start(), " + e.toString());
            onError(this, e);
            error = true;
            System.out.println(e);
        }
        
        if (error == true) {
            // we quit the process, no use to go on
            onDisconnect(this, 1);
            return;
        }
        
        try {
            // Blocks until one device connects; only that connection is served before both sockets
            // close.
            socket = server.accept();
            // This wrapper keeps no read buffer, so the second wrapper made in receiveCellar
            // starts at the byte after the header line, provided the header ends in \n or \r\n.
            reader = new DataInputStream(socket.getInputStream());
            writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            process();
        }
        catch (IOException e) {
            onDebug(engine, "Server->accept(), " + e.toString());
            onError(this, e);
            System.out.println(e);
            error = true;
        }
        
        // Closing the listening socket frees the port so the next start can bind it again.
        try {
            socket.close();
            server.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        
        onDisconnect(this, ((error == true) ? 1 : 0));
    }
    
    /**
     * Message ids passed to onMessage; they are instance fields, so callers read them through a
     * Server reference.
     */
    public final int BEGIN_RECEIVE_ID = 1;
    public final int END_RECEIVE_ID = 2;
    public final int BEGIN_RECEIVE_CELLAR = 3;
    public final int END_RECEIVE_CELLAR= 4;
    public final int BEGIN_SYNC_CELLAR = 5;
    public final int END_SYNC_CELLAR = 6;
    public final int BEGIN_SEND_CELLAR = 7;
    public final int END_SEND_CELLAR = 8;
    
    /**
     * The order matters: the size parsed from the header bounds the receive, and the engine works
     * on the file just received. onConnect fires only once the header parsed.
     */
    private void process() {
        // 1. On lit l'entête du client
        if (!processClient())
            return;
        onConnect(this);
        // 2. On reçoit la base de l'appareil
        if (!receiveCellar())
            return;
        // 3. On met à jour la cave
        if (!updateCellar())
            return;
        // 4. On renvoie la base sur l'appareil
        if (!sendToDevice())
            return;
    }
    
    /**
     * The header goes through the BufferedWriter and is flushed before the body goes to the raw
     * socket stream; without the flush the buffered text could reach the device after the file
     * bytes. A missing tempDb.db gives a length of 0, and opening it below then fails.
     */
    private boolean sendToDevice() {
        // on lit tempDb.db et on l'envoie sur le smartphone
        onMessage(this, BEGIN_SEND_CELLAR);
        boolean ret = false;
        // 1. on envoie l'entete : "taille\r\n"
        try {
            writer.write(String.valueOf(new File(tempDbPath).length()) + "\r\n");
            writer.flush();
            ret = true;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            onError(this, new Exception("Erreur durant l'envoi de l'entête."));
        }
        if (ret == false)
            return false;
        // 2. on envoie le corps
        try {
            byte[] buffer = new byte[1024];
            DataInputStream in = new DataInputStream(new FileInputStream(tempDbPath));
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            int bytes;
            while (true) {
                bytes = in.read(buffer);
                if (bytes < 0)
                    break;
                out.write(buffer, 0, bytes);
                out.flush();
                buffer = new byte[1024];
            }
            in.close();
            // Closing the socket's output stream also closes the socket, which marks the end of
            // data for the device.
            out.close();
            ret = true;
        }
        catch (Exception ex) {
            onError(this, ex);
            ex.printStackTrace();
        }
        // Posted whether or not the body was sent, so the window logs the finished text in both
        // cases.
        onMessage(this, END_SEND_CELLAR);
        return ret;
    }
    
    private boolean updateCellar() {
        if (engine == null)
            return false;
        engine.process();
        return true;
    }
    
    /**
     * Byte count announced in the header; receiveCellar stops once this many bytes have arrived.
     */
    private long cellarSize = 0;
    private String deviceName = null;
    
    public String getDeviceName() {
        return deviceName;
    }
    
    /**
     * Example: the header "4096 Tablet" gives cellarSize 4096 and deviceName "Tablet"; a name may
     * contain spaces, since everything after the first space is kept and trimmed. A header with no
     * space, a non-numeric size, or end of stream (null line, so indexOf throws) all return false.
     */
    private boolean processClient() {
        onDebug(engine, "Server->processClient()");
        boolean ret = false;
        try {
            // entête attendue : "taille nomDeLAppareil"
            String line = reader.readLine();
            printDebug(line);
            int space = line.indexOf(" ");
            if (space == -1) {
                onError(this, new Exception("Entête non valide."));
                onDebug(engine, "Server->processClient(), entete non valide");
            }
            else {
                cellarSize = Long.parseLong(line.substring(0, space));
                deviceName = line.substring(++space).trim();
                printDebug("Size = " + String.valueOf(cellarSize) + ", deviceName = " + deviceName);
                ret = true;
            }
        }
        catch (Exception ex) {
            onDebug(engine, "Server->processClient(), " + ex.toString());
            onError(this, ex);
            ex.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Copies 1024-byte chunks until the announced size is reached or the stream ends. With
     * cellarSize 2500 and reads of 1024, 1024 and 452, counter reaches 2500 and the loop stops. If
     * the device closes after 2048 bytes, read returns -1, counter stays below 2500 and the method
     * fails. A size of 0 still waits for one read.
     */
    private boolean receiveCellar() {
        onDebug(engine, "Server->receiveCellar()");
        boolean ret = false;
        try {
            // on supprime la DB temp si elle existe déjà
            new File(tempDbPath).delete();
            long counter = 0L;
            byte[] buffer = new byte[1024];
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(new FileOutputStream(tempDbPath));
            int bytes;
            while (true) {
                bytes = in.read(buffer);
                if (bytes < 0)
                    break;
                out.write(buffer, 0, bytes);
                counter += bytes;
                out.flush();
                buffer = new byte[1024];
                if (counter >= cellarSize)
                    break;
            }
            // Closed before the size check, so a partial file is written out even when the method
            // then fails.
            out.close();
            if (counter < cellarSize)
                throw new IOException("Base de l'appareil incomplète.");
            ret = true;
        }
        catch (Exception ex) {
            onDebug(engine, "Server->receiveCellar(), " + ex.toString());
            onError(this, ex);
            ex.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Static settings shared by every Server: the TCP port, the stdout trace switch, and the temp
     * file path relative to the working directory.
     */
    private static int port = 62000; 
    private static boolean DEBUG = true;
    private static String tempDbPath = "tempDb.db";

    /**
     * When null, every forwarded event is dropped, though onDebug still prints to stdout.
     */
    private ServerListener listener;
    
    public void setListener(ServerListener listener) {
        this.listener = listener;
        printDebug("setListener()");
    }
    
    private void printDebug(String message) {
        if (DEBUG)
            System.out.println(message);
    }
    
    private ServerSocket server = null;
    private Socket socket = null;
    private DataInputStream reader = null;
    private BufferedWriter writer = null;

    /**
     * Parameters are final so the anonymous Runnable can capture them; invokeLater returns at
     * once, so the callback runs later on the event thread while start() goes on.
     */
    public void onError(final Server server, final Exception ex) {
        // not on main thread!
        if (listener != null) {
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    listener.onError(server, ex);
                }
            });
        }
    }

    public void onConnect(final Server server) {
        // not on main thread!
        if (listener != null) {
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    listener.onConnect(server);
                }
            });
        }
    }

    public void onDisconnect(final Server server, final int status) {
        // not on main thread!
        if (listener != null) {
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    listener.onDisconnect(server, status);
                }
            });
        }
    }

    public void onMessage(final Server server, final int messageId) {
        if (listener != null) {
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    listener.onMessage(server, messageId);
                }
            });
        }
    }

    /**
     * Unlike the other forwarders, also prints each message to stdout whatever the listener or the
     * DEBUG flag.
     */
    public void onDebug(final SyncEngine engine, final String message) {
        if (listener != null) {
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    listener.onDebug(engine, message);
                }
            });
        }
        System.out.println(message);
    }
    
}
