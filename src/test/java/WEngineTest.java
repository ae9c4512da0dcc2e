/*
 * Checks WEngine's scan, format, partition and copy steps by overriding its native N methods with
 * the Cards subclass, which answers from arrays and records each command and native step in ran.
 * The tests compare ran with the expected command list. A queued answer thread presses the Yes/No
 * dialog, and a No ends the job early. The constructor sets the static loaded flag, and stop()
 * clears it again.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Test;

/**
 * WEngine's rules, with its native methods answered here as a card reader would
 */
public class WEngineTest {

    Stick ui = new Stick(new String[0]);
    Cards eng = new Cards();

    /** Drives D: to G: with the given cards and boot markers; records the commands that run. */
    class Cards extends WEngine {
        /**
         * Indexed by drive number, so D: is 3 and G: is 6.
         */
        CardInfo[] cards = new CardInfo[26];
        int[] boot = new int[26];
        List<String> ran = new ArrayList<>();

        Cards() {
            ui = WEngineTest.this.ui;
            yndlg = new YesNoDlg(ui);
            ui.cpydir = "GAMES";
            // Marks the library as loaded, since no native library is loaded here.
            loaded = true;
            okdlg = new OKDlg(ui);
            Thread watch = new Thread(this);
            // A daemon, so the engine's own thread does not keep the JVM alive after the tests.
            watch.setDaemon(true);
            watch.start();
        }

        String NDriveList() { return "DEFG"; }
        CardInfo NCardInfo(int d) { return cards[d]; }
        int NBootTest(int d) { return boot[d]; }
        int NBoot(int d, int type) { ran.add("boot " + type); return 0; }
        int NPart1to2(int d, int mb) { ran.add("part " + mb); return 0; }
        int NSwitch(int d) { ran.add("switch"); return 0; }
        int NEjectCard(int d) { return 0; }
        int NDriveTest(int d) { return 1; }
        /**
         * Records the command with its folder, and lastrc 0 reports success.
         */
        public String doCommand(String cmd, String dir) { ran.add(cmd + " in " + dir); lastrc = 0; return ""; }
    }

    @After
    public void stop() {
        // loaded is static, so it is reset for the tests that follow.
        WEngine.loaded = false;  // as the library load left it
        ui.dispose();
    }

    @Test
    public void scanSkipsBigCardsAndHardDisksAndReadsBootable() {
        // 3000 MB rounds to 3 GB, not a power of 2, so drive E: is taken for a hard disk; drive D:
        // is skipped too, though 64 is a power of 2.
        eng.cards[3] = eng.makeCI(3, "", 64000, true, false, false, 3, 0, "BIG", "", 0, 0);
        eng.cards[4] = eng.makeCI(4, "", 3000, true, false, false, 2, 0, "DISK", "", 0, 0);
        eng.cards[5] = eng.makeCI(5, "", 4000, true, false, false, 2, 0, "F16", "", 0, 0);
        eng.cards[6] = eng.makeCI(6, "", 8000, true, false, false, 3, 0, "F32", "", 0, 0);
        eng.boot[5] = 16;
        eng.boot[6] = 16;
        CardInfo[] found = eng.getCardInfo();
        assertEquals(2, found.length);
        assertEquals("F16", found[0].pl1);
        assertEquals("4.0GB", found[0].ss);
        assertTrue(found[0].bt);
        // Marker 16 matches FAT16 (fmt1 2) only, so the FAT32 card is not bootable.
        assertFalse(found[1].bt);  // a FAT16 marker on a FAT32 card
    }

    @Test
    public void formatRunsFormatBootAndCopyWithTheNewLabel() {
        CardInfo ci = eng.makeCI(5, "", 4000, true, false, false, 2, 0, "OLD", "", 0, 0);
        ci.newpl1 = "NEW";
        SLEngineTest.answer(eng.yndlg, true);
        assertTrue(eng.doTasks(ci, "/src", false, 3));
        SLEngineTest.answer(eng.yndlg, true);
        assertTrue(eng.doTasks(ci, "/src", true, 3));
        // The fat32 flag picks /fs:FAT or /fs:FAT32 and boot type 16 or 32, and cpydir GAMES is
        // copied whole after the top files.
        assertEquals(List.of("format F: /fs:FAT  /v:NEW /y /q in null", "boot 16",
            "copy *.* F:\\ in /src", "xcopy GAMES F:\\GAMES /e /i /y in /src",
            "format F: /fs:FAT32  /v:NEW /y /q in null", "boot 32",
            "copy *.* F:\\ in /src", "xcopy GAMES F:\\GAMES /e /i /y in /src"), eng.ran);
        // A format takes newpl1 as the card's label.
        assertEquals("NEW", ci.pl1);
    }

    @Test
    public void partitionFormatsBothAndACancelledSwitchStops() {
        CardInfo ci = eng.makeCI(5, "", 4000, true, false, false, 2, 0, "OLD", "", 0, 0);
        ci.newpl1 = "BOOT";
        ci.newpl2 = "DATA";
        SLEngineTest.answer(eng.yndlg, true, true, true);
        assertTrue(eng.doTasks(ci, "/src", false, 4));
        // "part 16" comes from the window's default psize, and on a partitioned card the paths
        // lose their backslash.
        assertEquals(List.of("part 16", "format F: /fs:FAT  /v:BOOT /y /q in null", "boot 16",
            "copy *.* F: in /src", "switch", "format F: /fs:FAT32  /v:DATA /y /q in null",
            "xcopy GAMES F:GAMES /e /i /y in /src", "switch"), eng.ran);
        eng.ran.clear();
        // The second Yes/No comes before the first switch, so a No there stops the job after the
        // copy to partition 1.
        SLEngineTest.answer(eng.yndlg, true, false);
        assertFalse(eng.doTasks(ci, "/src", false, 4));
        assertEquals(List.of("part 16", "format F: /fs:FAT  /v:BOOT /y /q in null", "boot 16",
            "copy *.* F: in /src"), eng.ran);
    }

    /**
     * The timeout ends the test if a dialog never gets an answer.
     */
    @Test(timeout = 30000)
    public void copyToTwoPartitionsSwitchesAndACancelledSwitchStops() {
        CardInfo ci = eng.makeCI(5, "", 4000, true, false, true, 2, 3, "BOOT", "DATA", 0, 0);
        SLEngineTest.answer(eng.yndlg, true, true);
        assertTrue(eng.doTasks(ci, "/src", false, 1));
        assertEquals(List.of("copy *.* F: in /src", "switch", "xcopy GAMES F:GAMES /e /i /y in /src",
            "switch"), eng.ran);
        eng.ran.clear();
        SLEngineTest.answer(eng.yndlg, false);
        assertFalse(eng.doTasks(ci, "/src", false, 1));
        assertEquals(List.of("copy *.* F: in /src"), eng.ran);
    }

    @Test
    public void setUIWithoutTheLibraryRefuses() throws Exception {
        WEngine.loaded = false;
        assertFalse(new WEngine().setUI(ui));
        SwingUtilities.invokeAndWait(() -> { });
        // The status shows FAILMSG and the Scan button is disabled.
        assertEquals(WEngine.FAILMSG, ui.status.getText());
        assertFalse(ui.scan.isEnabled());
    }
}
