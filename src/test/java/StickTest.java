/*
 * Checks Stick's size, hard-disk and number helpers, and that a start on Linux links SLEngine and
 * that a scan with no cards reports none.
 */
import static org.junit.Assert.*;

import javax.swing.SwingUtilities;
import org.junit.Test;

public class StickTest {

    @Test
    public void sizeHardDiskAndNumberRules() {
        Stick ui = new Stick(new String[0]);
        assertEquals("3.9GB", ui.getSize2(3965190));
        assertEquals("63MB", ui.getSize2(63000));
        assertTrue(ui.maybeHardDisk(250000));
        assertFalse(ui.maybeHardDisk(3965));
        assertFalse(ui.maybeHardDisk(500));
        assertEquals(3965190144L, ui.getLong("3965190144", 0));
        assertEquals(16, ui.getInt("16MB", 16));
        ui.dispose();
    }

    @Test
    public void startLinksSLEngineAsRootAndScanWithoutCardsListsNone() throws Exception {
        // Card s exists only while the window starts and is removed before the scan, so the scan
        // must find nothing.
        SLEngineTest.sh("stubs/sdcard s 64 START");  // fdisk -l lists no disk here but a card
        Stick ui = SLEngineTest.start();
        SLEngineTest.sh("stubs/sdcard -r s");
        assertTrue(ui.engine instanceof SLEngine);
        assertTrue(ui.scan.isEnabled());
        ui.doScan();
        // An empty task that waits until doScan's queued status update has run.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(0, ui.cards.length);
        assertEquals("No card found", ui.status.getText());
        ui.dispose();
    }
}
