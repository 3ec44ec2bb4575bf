/*
 * Limits a Swing file chooser to directories, which are kept so the user can browse, and to names
 * ending in a case-sensitive ".oc".
 */
package dorleno;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class OCFileFilter extends FileFilter {

    public boolean accept(File f) {
        return f.isDirectory() || f.getName().endsWith(".oc");
    }

    public String getDescription() {
        return "Cave (*.oc)";
    }
}
