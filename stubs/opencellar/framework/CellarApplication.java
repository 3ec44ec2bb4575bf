/*
 * Stand-in for the framework of the desktop cellar application, which can't be had here.
 * A cellar file (.oc) of this stand-in is plain UTF-8 text: the line HEADER first,
 * then one wine a line, "name;vintage;quantity".
 */
package opencellar.framework;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class CellarApplication {

    public static final String HEADER = "CAVE 1";

    public static boolean isValidOpenCellarFile(String path) {
        try (BufferedReader reader = Files.newBufferedReader(new File(path).toPath(), StandardCharsets.UTF_8)) {
            return HEADER.equals(reader.readLine());
        }
        catch (IOException ex) {
            return false;
        }
    }

    public static List<Wine> readWines(String path) throws IOException {
        List<String> lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
        List<Wine> wines = new ArrayList<Wine>();
        for (String line : lines.subList(1, lines.size())) {
            if (line.trim().isEmpty())
                continue;
            String[] fields = line.split(";");
            wines.add(new Wine(fields[0], Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim())));
        }
        return wines;
    }

    public static void writeWines(String path, List<Wine> wines) throws IOException {
        List<String> lines = new ArrayList<String>();
        lines.add(HEADER);
        for (Wine wine : wines)
            lines.add(wine.name + ";" + wine.vintage + ";" + wine.quantity);
        Files.write(new File(path).toPath(), lines, StandardCharsets.UTF_8);
    }
}
