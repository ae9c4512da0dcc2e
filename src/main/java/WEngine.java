/*
 * Prepares removable cards on Windows through a native library: it scans drive letters for cards
 * no larger than a test size, formats them with the system format command, makes them bootable,
 * splits or switches partitions, and copies files with copy and xcopy. setUI must succeed first,
 * since it checks the library and administrator rights, initialises the native side and starts the
 * watch thread. Each step that needs the card reinserted calls waitForOK, which wakes that thread
 * to poll the drive in testdrv and close the waiting dialog. Shell commands run through doCommand,
 * which leaves the exit code in lastrc for the caller to check.
 */
import com.sun.security.auth.module.NTSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

public class WEngine implements SAEngine, Runnable {

    private static final String ASSDLL32 = "asseng32";
    private static final String ASSDLL64 = "asseng64";
    static final String ADMIN = "S-1-5-32-544";
    static final String FAILMSG = "Failed to load either asseng32 or asseng64 libraries";
    static final String RUNASX = "STICK needs Administrator permission - start it by double-clicking STICKX.CMD";
    static final String SWITCHED = "Partitions have been switched - remove and re-insert card";
    static final String UPDATED = "Partitions have been updated - remove and re-insert card";
    static final String COPIED = "Files have been copied - remove and re-insert card";
    static final String CONTINUE = "(program will then continue)";
    static final String FORMCMD = "format ";
    static final String FORMFAT = " /fs:";
    static final String FORMF16 = "FAT ";
    static final String FORMF32 = "FAT32 ";
    static final String FORMVOL = " /v:";
    static final String FORMYES = " /y";
    static final String FORMQUICK = " /q";
    static final String DSTRING = "Drive";
    /**
     * A drive index maps to its letter by position in this string, so index 4 gives "E" and, with
     * COLON, "E:".
     */
    static final String DRIVES = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Used both as the boot type passed to NBoot and as a bit mask tested against the NBootTest
     * result.
     */
    static final int BOOT16 = 16;
    static final int BOOT32 = 32;
    static final String LF = "\n";
    static final String CRLF = "\r\n";
    static final String TAB = "\t";
    static final String COLON = ":";
    static final String SLASH = "\\";
    static final String SPACE = " ";
    static final String CMD = "cmd";
    static final String COPT = "/c";
    static final String ERROR = "!Error ";
    static final String COPYCMD = "copy ";
    static final String XCOPYCMD = "xcopy ";
    static final String XCOPYOPT = " /e /i /y";
    static final String ALLROOT = "*.*";
    Stick ui;
    YesNoDlg yndlg;
    OKDlg okdlg;
    boolean initialised;
    /**
     * Exit code of the last doCommand call, or -1 if it threw; callers read it straight after each
     * command.
     */
    int lastrc;
    CardInfo[] cix;
    boolean part2;
    /**
     * Drive index the watch thread polls with NDriveTest; it must be set before waitForOK is
     * called.
     */
    int testdrv;
    boolean isadmin = false;
    static boolean loaded;
    /**
     * True only when the 32-bit library failed and the 64-bit one loaded, so it records which
     * library is in use.
     */
    static boolean is64bit;
    static String failmsg;

    static {
        // The 32-bit library is tried first; failmsg gets the link error text only when both loads
        // fail.
        loaded = false;
        is64bit = false;
        failmsg = "";
        try {
            System.loadLibrary(ASSDLL32);
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
        }

        if (!loaded) {
            try {
                System.loadLibrary(ASSDLL64);
                loaded = true;
                is64bit = true;
            } catch (UnsatisfiedLinkError e) {
                failmsg = FAILMSG + " - " + e;
            }
        }
    }

    native int NInit();

    native String NDriveList();

    native CardInfo NCardInfo(int cdrv);

    native int NEjectCard(int cdrv);

    native int NSwitch(int cdrv);

    native int NBoot(int cdrv, int btype);

    native int NBootTest(int cdrv);

    native int NDriveTest(int cdrv);

    native int NPart2to1(int cdrv);

    native int NPart1to2(int cdrv, int part1size);

    public WEngine() {
        initialised = false;
        lastrc = 0;
        part2 = false;
        testdrv = 0;
    }
    public String failmessage = "";

    /**
     * Dialogs are created before the library check, so they exist even when setup fails. On OS
     * version 7 or later the user must be in the admin group and, on 64-bit, the UI must also
     * report elevation. The watch thread is started only when this returns true, so waitForOK
     * depends on a successful setUI.
     */
    public boolean setUI(Stick ui) {
        this.ui = ui;
        this.ui.addDebugMessage("engine link established");
        yndlg = new YesNoDlg(this.ui);
        okdlg = new OKDlg(this.ui);
        if (!loaded) {
            this.ui.setFailMessage(FAILMSG);
            return false;
        }
        if (admin()) {
            isadmin=true;
            this.ui.addLogMessage("Is an admin");
        }
        if (is64bit) {
            this.ui.addLogMessage("Running on a 64-bit machine");
        } else {
            this.ui.addLogMessage("Running on a 32-bit machine");
        }
        this.ui.addLogMessage("elevated="+this.ui.elevated);
        if (this.ui.osversion >= 7) {
            if (!isadmin || ((!this.ui.elevated) && is64bit)) {
                this.ui.setFailMessage(RUNASX);
                return false;
            }
        }
        doInit();
        /* Start drive-watch thread */
        running = new Thread(this);
        running.start();
        return true;
    }

    /**
     * The task levels fall through: 4 runs doPart alone, 3 formats and then boots, 2 boots, and 1
     * copies. Only level 1 without a second partition uses the single-call copy; any other case
     * reaches the two-partition copy below.
     */
    public boolean doTasks(CardInfo cix, String source, boolean fat32, int dotask) {
        part2 = false;
        if (dotask == 4) {
            return doPart(cix, source);
        }
        part2 = cix.p2;  // formatting partition 2
        if (dotask == 3) {
            if (!doForm(cix, !fat32))
            {
                return false;
            }
            dotask = 2;
        }
        if (dotask == 2) {
            if (!doBoot(cix, !fat32))
            {
                return false;
            }
            dotask = 1;
        }
        if (dotask == 1 && !part2) {
            return doCopy(cix, source);
        }
        // Two-partition copy: root files go to the current partition, the card is switched, the
        // copy directory goes to the other partition, and the card is switched back, waiting for
        // reinsertion after each switch.
        String dl = DRIVES.substring(cix.id, cix.id + 1) + COLON;
        boolean rc = doCopy(dl, true, source);
        testdrv = cix.id;
        if (!rc) {
            return false;
        }
        rc = doSwitch(cix);
        if (!rc) {
            return false;
        }
        waitForOK(COPIED, CONTINUE);
        rc = doCopy(dl, false, source);
        if (!rc) {
            return false;
        }
        rc = doSwitch(cix);
        waitForOK(COPIED, CONTINUE);
        return true;
    }

    /**
     * Repartitions a card into two after confirmation, using ui.psize as the first partition size.
     * The card is ejected and the user waits for reinsertion, then partition one is formatted
     * FAT16 and made bootable, root files are copied, and a switch exposes partition two for FAT32
     * formatting and the copy directory.
     */
    public boolean doPart(CardInfo cix, String source) {
        boolean rc = false;
        String dl = DRIVES.substring(cix.id, cix.id + 1) + COLON;
        String cmd;
        yndlg.setInfo("Confirm Partitioning!",
                "You are about to format card " + dl + " named " + cix.pl1,
                " into two partitions named " + cix.newpl1 + " and " + cix.newpl2,
                "Are you sure you want to continue?");
        yndlg.setVisible(true);
        if (!ui.ynok) {
            ui.setMessage("Formatting cancelled");
            return false;
        }
        ui.setMessage("Partitioning " + dl + " named " + cix.pl1
                + " into two partitions named " + cix.newpl1 + " and " + cix.newpl2);
        int prc = NPart1to2(cix.id, ui.psize);
        if (prc != 0) {
            ui.setMessage("Partitioning " + dl + " rc=" + prc);
            return false;
        }
        // Set before the eject so the watch thread polls this card while the UPDATED dialog is
        // shown.
        testdrv = cix.id;
        rc = doEject(cix);
        waitForOK(UPDATED, CONTINUE);
        /* Format p1 */
        cmd = FORMCMD + dl + FORMFAT + FORMF16 + FORMVOL + cix.newpl1 + FORMYES + FORMQUICK;
        ui.setMessage("Formatting " + dl + " named " + cix.newpl1);
        doCommand(cmd, null);
        if (lastrc != 0) {
            return false;
        }
        rc = doBoot(cix, true);
        if (!rc) {
            ui.setMessage("Making card bootable failed");
            return false;
        }
        /* Copy DISKBOOT.BIN */
        rc = doCopy(dl, true, source);
        if (!rc) {
            return false;
        }
        /*
         * The sequence is to format p1, boot, copy diskboot.bin,
         * then switch to part2 and format p2.
         */
        rc = doSwitch(cix);
        if (!rc) {
            return false;
        }
        waitForOK(UPDATED, CONTINUE);
        /* Format p2 */
        cmd = FORMCMD + dl + FORMFAT + FORMF32 + FORMVOL + cix.newpl2 + FORMYES + FORMQUICK;
        ui.setMessage("Formatting " + dl + " named " + cix.newpl2);
        doCommand(cmd, null);
        if (lastrc != 0) {
            return false;
        }
        /* Copy the remaining files */
        rc = doCopy(dl, false, source);
        if (!rc) {
            return false;
        }
        // The card's labels are updated only after both partitions are formatted and filled.
        cix.pl1 = cix.newpl1;
        cix.pl2 = cix.newpl2;

        rc = doSwitch(cix);
        waitForOK(UPDATED, CONTINUE);
        return true;
    }

    /**
     * With id 4, newpl1 "CARD" and fat16 false, the command is "format E: /fs:FAT32  /v:CARD /y
     * /q". pl1 is set to the new label before the exit code is checked.
     */
    public boolean doForm(CardInfo cix, boolean fat16) {
        String dl = DRIVES.substring(cix.id, cix.id + 1) + COLON;
        yndlg.setInfo("Confirm Formatting!",
                "You are about to format card " + dl + " named " + cix.pl1,
                "",
                "Are you sure you want to continue?");
        yndlg.setVisible(true);
        if (!ui.ynok) {
            ui.setMessage("Formatting cancelled");
            return false;
        }
        ui.setMessage("Formatting " + dl + (fat16 ? " as FAT16" : " as FAT32"));
        String cmd;
        if (fat16) {
            cmd = FORMCMD + dl + FORMFAT + FORMF16 + FORMVOL + cix.newpl1 + FORMYES + FORMQUICK;
        } else {
            cmd = FORMCMD + dl + FORMFAT + FORMF32 + FORMVOL + cix.newpl1 + FORMYES + FORMQUICK;
        }
        doCommand(cmd, null);
        cix.pl1 = cix.newpl1;
        return (lastrc == 0);
    }

    public boolean doBoot(CardInfo cix, boolean fat16) {
        ui.setMessage("Making card bootable " + (fat16 ? " as FAT16" : " as FAT32"));
        // Success means the native call returned 0.
        return (NBoot(cix.id, (fat16 ? BOOT16 : BOOT32)) == 0);
    }

    /**
     * Adds a trailing backslash, giving "E:\" for id 4. Both copy steps run; the result needs the
     * first to succeed and the exit code of the second to be 0.
     */
    public boolean doCopy(CardInfo cix, String source) {
        String dl = DRIVES.substring(cix.id, cix.id + 1) + COLON + SLASH;
        boolean rc = doCopy(dl, true, source);
        doCopy(dl, false, source);
        return (rc && lastrc == 0);
    }

    /**
     * With p1 true it runs "copy *.* <dl>" inside the source folder; otherwise it runs "xcopy
     * <cpydir> <dl><cpydir> /e /i /y", copying that folder from the source into the same path on
     * the card.
     */
    public boolean doCopy(String dl, boolean p1, String source) {
        String cmd;
        if (p1) {
            ui.setMessage("Copying DISKBOOT.BIN from " + source + " to " + dl);
            cmd = COPYCMD + ALLROOT + SPACE + dl;
            doCommand(cmd, source);
        } else {
            ui.setMessage("Copying files from " + source + " to " + dl);
            cmd = XCOPYCMD + ui.cpydir + SPACE + dl + ui.cpydir + XCOPYOPT;
            doCommand(cmd, source);
        }
        return (lastrc == 0);
    }

    public void doCleanup(CardInfo cix) {
    }

    public boolean doEject(CardInfo cix) {
        int rc = NEjectCard(cix.id);
        return (rc == 0);
    }

    /**
     * Confirms with the user, then asks the native side to switch partitions on the card and waits
     * for it to come back. A cancel or nonzero native result returns false without waiting.
     */
    public boolean doSwitch(CardInfo cix) {
        testdrv = cix.id;
        String sname = DRIVES.substring(cix.id, cix.id + 1) + COLON;
        yndlg.setInfo("Confirm Partition Switching!",
                "You are about to switch partitions on card " + sname,
                "",
                "Are you sure you want to continue?");
        yndlg.setVisible(true);
        if (!ui.ynok) {
            ui.setMessage("Partition Switch cancelled");
            return false;
        }
        int rc = NSwitch(testdrv);
        if (rc != 0) {
            return false;
        }
        waitForOK(SWITCHED, CONTINUE);
        return true;
    }

    public void displayMsg(String msg) {
        ui.setMessage(msg);
    }

    public void displayDebugMsg(String msg) {
        ui.addDebugMessage(msg);
    }

    /**
     * The NInit return code is ignored; the engine counts as initialised once it is called.
     */
    public boolean doInit() {
        NInit();
        initialised = true;
        return initialised;
    }

    /**
     * Returns only cards that pass the size and hard-disk checks, or null if none pass or the
     * library did not load.
     */
    public CardInfo[] getCardInfo() {
        if (!loaded) {
            ui.setMessage(failmsg);
            return null;
        }
        ui.setMessage("Scanning for suitable cards (" + ui.testssize + " or less) ...  - please wait ...");
        // Each character of the returned string is one drive letter, turned back into an index by
        // its position in DRIVES.
        String drvlist = NDriveList();
        int drives = drvlist.length();
        ui.addDebugMessage("Drives: " + drvlist);
        CardInfo[] cix = new CardInfo[drives];
        int nc = 0;
        for (int i = 0; i < drives; i++) {
            String sdrv = drvlist.substring(i, i + 1);
            int cdrv = DRIVES.indexOf(sdrv);
            // A skipped drive leaves nc unchanged, so the next drive's info overwrites that slot.
            cix[nc] = NCardInfo(cdrv);
            if (cix[nc].si > ui.testisize) {
                /* Do not process anything bigger than the test size */
                ui.addLogMessage("Skipping " + sdrv + " - too big - size = " + cix[nc].si / 1000 + "GB");
                continue;
            } else if (ui.maybeHardDisk(cix[nc].si)) {
                ui.addLogMessage("Skipping " + sdrv + " - probable hard disk (size in Gb not a power of 2)" + cix[nc].si / 1000 + "GB");
                continue;
            }
            /* apparently not hard disk - may be card */
            cix[nc].ss = ui.getSize2(cix[nc].si * 1000);  // getSize2 takes the size scaled by 1000
            int bootidx = NBootTest(cdrv);
            // The card counts as bootable when fmt1 is 1 or 2 and the BOOT16 bit is set, or fmt1
            // is 3 and the BOOT32 bit is set.
            cix[nc].bt = ((cix[nc].fmt1 == 1 || cix[nc].fmt1 == 2) && ((bootidx & BOOT16) == BOOT16)
                    || (cix[nc].fmt1 == 3 && ((bootidx & BOOT32) == BOOT32)));
            nc++;
        }
        if (nc == 0) {
            return null;
        }
        // Copies the accepted entries into an array of exactly nc length and keeps it in the
        // field.
        this.cix = new CardInfo[nc];
        for (int i = 0; i < nc; i++) {
            this.cix[i] = cix[i];
        }
        return this.cix;
    }

    public String getDriveList() {
        return NDriveList();
    }

    public CardInfo makeCI(int id,
            String ss,
            int si,
            boolean rw,
            boolean bt,
            boolean p2,
            int fmt1,
            int fmt2,
            String pl1,
            String pl2,
            int psize1,
            int psize2) {
        return new CardInfo(
                id,
                ss,
                si,
                rw,
                bt,
                p2,
                fmt1,
                fmt2,
                pl1,
                pl2,
                psize1,
                psize2);
    }

    public String getDString(int index) {
        // Index 2 gives "Drive C:".
        return DSTRING + SPACE + DRIVES.substring(index, index + 1) + COLON;
    }

    /**
     * Compares each group ID of the current Windows user with the ADMIN string; any match makes
     * the user an admin.
     */
    boolean admin() {
        boolean isadm = false;
        NTSystem s = new NTSystem();
        String[] saUID = s.getGroupIDs();
        for (int i = 0; i < saUID.length; i++) {
            if (ADMIN.equals(saUID[i])) {
                isadm = true;
                break;
            }
        }
        return isadm;
    }

    /**
     * resumeThread runs before the dialog is shown, so the watch thread is already polling; that
     * thread disposes the dialog once NDriveTest returns nonzero for testdrv.
     */
    public void waitForOK(String mtitle,
            String smsg) {
        okdlg.setInfo("Waiting",
                mtitle,
                smsg);
        resumeThread();
        okdlg.setVisible(true);
    }

    public void doSleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    public static Runtime rt = Runtime.getRuntime();
    /* Thread that waits for the card to come back, then closes the waiting dialog */
    private static Thread running = null;
    /**
     * Starts true so the watch thread blocks in waitThread until the first waitForOK.
     */
    private static boolean threadsuspended = true;
    private static boolean ended = false;

    /**
     * Each cycle waits to be resumed, then polls testdrv every 250 ms while NDriveTest returns 0.
     * Nothing in the code sets ended, so the loop keeps running for the life of the thread.
     */
    public void run() {
        while (!ended) {
            waitThread();
            int rc = 0;
            while (rc == 0) {
                rc = NDriveTest(testdrv);
                doSleep(250);
            }
            threadsuspended = true;  // before the dialog closes, so the next resumeThread is not lost
            okdlg.dispose();
        }
    }

    public synchronized void resumeThread() {
        threadsuspended = false;
        notify();
    }

    /**
     * The wait loop rechecks the flag after each wake, and resumeThread holds the same lock, so a
     * notify sent before the wait starts still ends it.
     */
    public void waitThread() {
        try {
            Thread.sleep(10);
            synchronized (this) {
                while (threadsuspended) {
                    wait();
                }
            }
        } catch (InterruptedException e) {
            System.out.println("Error " + e + " in waitThread");
        }
    }

    /**
     * Runs the command as "cmd /c <acmd>" in dir, or in the current directory when dir is null,
     * and returns its output.
     */
    public String doCommand(String acmd, String dir)
    {
        String[] cmd = new String[3];
        int cln = 0;
        String rcstr = "";
        Process r;
        int rc;
        /* Build full command */
        cmd[0] = CMD;
        cmd[1] = COPT;
        cmd[2] = acmd;
        /* Execute system command */
        try {
            File runDir = (dir == null) ? null : new File(dir);
            r = rt.exec(cmd, null, runDir);
            InputStream is = r.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader rdr = new BufferedReader(isr);
            InputStream is2 = r.getErrorStream();
            InputStreamReader isr2 = new InputStreamReader(is2);
            BufferedReader rdr2 = new BufferedReader(isr2);
            String inline;
            // Standard output lines are joined with CRLF, so three lines give two separators.
            while ((inline = rdr.readLine()) != null) {
                rcstr += ((cln > 0) ? CRLF : "") + inline;
                cln++;
            }
            // With no standard output, the error stream is returned after an ERROR prefix; if that
            // stream is also empty, the result goes back to "".
            if (rcstr == "") {
                rcstr = ERROR;
                while ((inline = rdr2.readLine()) != null) {
                    rcstr += CRLF + inline;
                }
                if (rcstr.equals(ERROR)) {
                    rcstr = "";
                }
            }
            // The exit code is read only after both streams are drained and becomes lastrc.
            rc = r.waitFor();
            rdr.close();
            rdr2.close();
            this.lastrc = rc;
            ui.addDebugMessage("Command '" + acmd + "' issued");
            ui.addDebugMessage("   return code was " + rc);
            ui.addDebugMessage("Output: '" + rcstr + "'");
        } catch (Exception e) {
            // A failure to start or read the process sets lastrc to -1, and the returned text
            // starts with ERROR.
            this.lastrc = -1;
            ui.addDebugMessage("Command '" + acmd + "' = failed - " + e);
            return ERROR + e + CRLF;
        }
        return rcstr;
    }
}
