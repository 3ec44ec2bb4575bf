/*
 * Checks OCFileFilter against real entries in a temporary folder: a directory and an .oc file
 * pass, and a .txt file does not.
 */
package dorleno;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OCFileFilterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsFoldersAndCellarsOnly() throws Exception {
        OCFileFilter filter = new OCFileFilter();
        assertTrue(filter.accept(tmp.newFolder("caves")));
        assertTrue(filter.accept(tmp.newFile("ma cave.oc")));
        assertFalse(filter.accept(tmp.newFile("notes.txt")));
    }
}
