/*
 * Stand-in for the mobile device: its side of the sync protocol.
 * Sends "size deviceName\r\n" and its database in one write, then reads back
 * "size\r\n" and the database, and writes it over its file.
 * Usage: device.Device host databaseFile deviceName
 */
package device;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Device {

    public static void main(String[] args) throws Exception {
        File file = new File(args[1]);
        byte[] database = Files.readAllBytes(file.toPath());
        try (Socket socket = new Socket(args[0], 62000)) {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            message.write((database.length + " " + args[2] + "\r\n").getBytes(StandardCharsets.UTF_8));
            message.write(database);
            socket.getOutputStream().write(message.toByteArray());
            socket.getOutputStream().flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] received = new byte[Integer.parseInt(in.readLine().trim())];
            in.readFully(received);
            Files.write(file.toPath(), received);
            System.out.println("Reçu " + received.length + " octets, écrits dans " + file);
        }
    }
}
