/*
 * Drives the Linux engine through the window that Stick.main opens, on card t made by
 * stubs/sdcard, as a user would, then checks the card with fdisk, blkid, ls and findmnt. Before
 * each test a 256 card labelled CARD and a source folder holding DISKBOOT.BIN and GAMES/g.txt are
 * created, and the card is scanned and chosen; afterwards both are removed. The engine's Yes/No
 * dialog is modal and blocks doTask, so each answer must be queued on its own thread before the
 * task starts.
 */
import static org.junit.Assert.*;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Linux jobs, from the window as main starts it, on stand-in cards of stubs/sdcard (needs root)
 */
public class SLEngineTest {

    Stick ui;
    SLEngine eng;
    File src;

    static String sh(String cmd) throws Exception {
        // Stderr is merged into the returned text, and the exit code is ignored.
        Process p = new ProcessBuilder("bash", "-c", cmd).redirectErrorStream(true).start();
        String s = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return s;
    }

    /** Starts the program as a user does, and gives its window. */
    static Stick start() {
        Stick.main(new String[0]);
        Stick ui = null;
        // main does not return its window, so it is found among the frames; windows disposed by
        // earlier tests are no longer displayable and are skipped.
        for (Frame f : Frame.getFrames()) if (f instanceof Stick && f.isDisplayable()) ui = (Stick) f;
        return ui;
    }

    /** Presses Yes or No in an engine's dialog each time it shows, in turn. */
    static void answer(YesNoDlg dlg, boolean... yes) {
        // Waits for each showing and each closing in turn, so the answers line up with the dialogs
        // in order.
        new Thread(() -> {
            for (boolean y : yes) {
                while (!dlg.isShowing()) Thread.yield();
                SwingUtilities.invokeLater(() -> (y ? dlg.yes : dlg.no).doClick());
                while (dlg.isShowing()) Thread.yield();
            }
        }).start();
    }

    /** Starts the window on card t, scanned and chosen, with source files and a folder to copy. */
    @Before
    public void makeCardAndStart() throws Exception {
        sh("stubs/sdcard t 256 CARD");
        src = Files.createTempDirectory("src").toFile();
        sh("cd " + src + " && echo boot > DISKBOOT.BIN && mkdir GAMES && echo g > GAMES/g.txt");
        ui = start();
        eng = (SLEngine) ui.engine;
        // The log text becomes the failure message when card t is not found.
        assertNotNull(ui.log.getText(), scan());
        ui.source.setText(src.getPath());
        ui.folder.setText("GAMES");
    }

    @After
    public void removeCard() throws Exception {
        ui.dispose();
        sh("stubs/sdcard -r t; rm -r " + src);
    }

    /** Scans and chooses card t, as a user does from the card list; null when it isn't listed. */
    CardInfo scan() throws Exception {
        ui.doScan();
        for (int i = 0; i < ui.cards.length; i++)
            if (ui.cards[i].id == 't' - 'a') {
                final int t = i;
                // Waits for the event thread, which also lets doScan's queued selection of entry 0
                // run first, so the label fields end up showing card t.
                SwingUtilities.invokeAndWait(() -> ui.cardlist.setSelectedIndex(t));
                return ui.cards[i];
            }
        return null;
    }

    @Test
    public void scanListsTheCard() throws Exception {
        CardInfo ci = scan();
        assertEquals("/dev/sdt", eng.getDString(ci.id));
        assertEquals("268MB", ci.ss);
        assertEquals("CARD", ci.pl1);
        assertEquals("FAT16", CardInfo.PTYPES[ci.fmt1]);
        assertFalse(ci.bt || ci.p2);
        assertEquals("CARD", ui.label1.getText());
    }

    @Test
    public void partitionMakesTwoVolumesBootableAndCopies() throws Exception {
        ui.label1.setText("BOOT");
        ui.label2.setText("DATA");
        ui.size.setText("32");
        answer(eng.yndlg, true);
        assertTrue(ui.doTask(4));
        String fd = sh("fdisk -l /dev/sdt");
        // Partition 1 must be 32M of type 4 FAT16 and partition 2 type b W95 FAT32.
        assertTrue(fd, fd.matches("(?s).*/dev/sdt1 .* 32M +4 FAT16.*/dev/sdt2 .* b W95 FAT32.*"));
        assertTrue(sh("blkid /dev/sdt1 /dev/sdt2").matches("(?s).*LABEL=\"BOOT\".*LABEL=\"DATA\".*"));
        assertTrue(sh("ls /media/BOOT /media/DATA/GAMES").matches("(?s).*DISKBOOT.BIN.*g.txt.*"));
        CardInfo ci = scan();
        assertTrue(ci.p2 && ci.bt);
        assertEquals("DATA", ci.pl2);
        ui.label1.setText("B2");
        ui.size.setText("64");
        answer(eng.yndlg, true);
        // label2 still reads DATA, since the scan filled it from the card.
        assertTrue(ui.doTask(4));  // again, over the two partitions
        fd = sh("fdisk -l /dev/sdt");
        assertTrue(fd, fd.matches("(?s).*/dev/sdt1 .* 64M +4 FAT16.*/dev/sdt2 .* b W95 FAT32.*"));
        assertTrue(sh("ls /media/B2 /media/DATA/GAMES").matches("(?s).*DISKBOOT.BIN.*g.txt.*"));
    }

    @Test
    public void formatFat16RenamesAndCancelLeavesTheCard() throws Exception {
        ui.label1.setText("NEW");
        // Answering No fails the format, and the label stays CARD; label1 is set again because the
        // scan refilled it.
        answer(eng.yndlg, false);
        assertFalse(ui.doTask(3));
        assertEquals("CARD", scan().pl1);
        ui.label1.setText("NEW");
        answer(eng.yndlg, true);
        assertTrue(ui.doTask(3));
        assertTrue(sh("blkid /dev/sdt1").contains("LABEL=\"NEW\""));
        assertTrue(sh("ls /media/NEW").contains("DISKBOOT.BIN"));
    }

    @Test
    public void formatFat32MakesFat32() throws Exception {
        ui.fat32.setSelected(true);
        answer(eng.yndlg, true);
        assertTrue(ui.doTask(3));
        assertTrue(sh("fdisk -l /dev/sdt").contains("W95 FAT32"));
        assertTrue(sh("blkid -p /dev/sdt1").contains("VERSION=\"FAT32\""));
        assertTrue(scan().bt);
    }

    @Test
    public void makeBootableIsSeenByTheNextScan() throws Exception {
        assertTrue(ui.doTask(2));
        // Make bootable writes BOOTDISK at byte 64 of partition 1, and the next scan reports the
        // card as bootable.
        assertTrue(sh("dd if=/dev/sdt1 bs=1 skip=64 count=8 2>/dev/null").equals("BOOTDISK"));
        assertTrue(scan().bt);
    }

    @Test
    public void copyPutsFilesAndFolderOnTheCard() throws Exception {
        assertTrue(ui.doTask(1));
        assertTrue(sh("ls /media/CARD /media/CARD/GAMES").matches("(?s).*DISKBOOT.BIN.*g.txt.*"));
    }

    @Test
    public void ejectUnmounts() throws Exception {
        assertTrue(ui.doEject());
        // findmnt prints nothing for an unmounted path, and the ejected card drops out of the
        // scan.
        assertEquals("", sh("findmnt -n /media/CARD"));
        assertNull(scan());
    }
}
