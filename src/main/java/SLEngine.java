import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This class implements the SAEngine interface for linux systems
 */

  public class SLEngine implements SAEngine

  {
    // Character constants

        static final String CRLF  = "\r\n";
        static final String LF    = "\n";
        static final String TAB   = "\t";
        static final String ASTER = "*";
        static final String COLON = ":";
        static final String SPACE = " ";
        static final String QUOTE = "'";
        static final String DBLQUOTE = "\"";
        static final String SLASHDOT = "/.'";
        static final String SLASH = "/";
        static final String BLNKS = " +";
        static final char UNISPEC = (char) 160;

    // Command constants

        static final String BASH = "bash";  // the processor
        static final String BOPT = "-c";    // "command follows"
        static final String ERROR = "!Error ";
        static final String ECHO  = "echo \"";
        static final String PIPESUDO = "\" | sudo -S ";
        static final String SUDO = "sudo ";
        static final String NOSUDO = "No SUDO permission - can't continue";
    
    // Dev constants
    
        static final String DEVS = "abcdefghijklmnopqrstuvwxyz",
                            SD = "sd",
                            UCMEDIA = "/MEDIA/",
                            MEDIA = "/media/",
                            DEV = "/dev/";

    // Fdisk constants

        static final String FDISK = "fdisk ";
        static final String RW = "RW", RO = "RO";  // read/write, read/only
        static final String READONLY = "Read-Only";  //Desc
        static final String READWRITE = " Read-Write";
    
    // Mount constants

        static final String UMNTCMD = "umount ";
        static final String MKDCMD  = "mkdir "+MEDIA;
        static final String RMDCMD  = "rm -r "+MEDIA;
        static final String MNTCMD  = "mount ";
        static final String LISTCMD = "mount -l -t vfat,fat,msdos";
        static final String LDEVCMD = "fdisk -l ";
        static final String FILECMD = "file -s ";        
        
        static final String CD_COMMAND= "cd ";
        static final String COPY_COMMAND = "cp ";
        static final String MKDIR_COMMAND = " mkdir ";
        static final String COPYALL = " -r -v ";
        static final String ALLROOT = "*.*";
        static final String LS_COMMAND = "ls ";        
        static final String COPYVOL = " "+QUOTE+MEDIA;
        static final String EJECT_COMMAND = "umount "+SPACE+MEDIA;

  // partitioning constants
        static final String BOOTDISK = "BOOTDISK";

        static final String DEL1SCR   = "\nd\n1";
        static final String DEL2SCR   = "\nd\n1\nd";
        static final String PART1SCR  = "\nn\np\n1\n\n\nt\n4\np\nw\n";
        static final String PART3SCR  = "\nn\np\n1\n\n\nt\nb\np\nw\n";
        static final String PART2SCR1 = "\nn\np\n1\n\n+";
        static final String PART2SCR2 = "M\nt\n4\nn\np\n2\n\n\nt\n2\nb\np\nw\n";
        static final String MKFS16CMD = "mkdosfs -F 16 -n ";
        static final String MKFS32CMD = "mkdosfs -F 32 -n ";

        static final String BT16_COMMAND  = "dd bs=1 count=72 seek=0 conv=notrunc if="+DEV;        
        static final String BT32_COMMAND  = "dd bs=1 count=488 seek=0 conv=notrunc if="+DEV;        
        static final String BOOT_CMD16  = "printf \""+BOOTDISK+"\" | dd bs=1 count="+BOOTDISK.length()+" seek=64 conv=notrunc of="+DEV;        
        static final String BOOT_CMD32  = "printf \""+BOOTDISK+"\" | dd bs=1 count="+BOOTDISK.length()+" seek=480 conv=notrunc of="+DEV;        

 // other stuff

        static final String YES = "YES", NO="NO";

    //+Data
        
        public static Runtime rt = Runtime.getRuntime();
        Stick ui;
        YesNoDlg yndlg;
         
        boolean dodd = false;
          
        static final String DSTRING = DEV+SD; // leading part of drive specifier

        int lastrc = 0;  // keep a copy of the last return code

        CardInfo[] cix = null;

        boolean
            mounted1 = true,
            mounted2 = true,
            part2    = false;

        String failmessage = "";

        boolean pform = false;  // for partition suffix
        
    //+Methods

    public boolean setUI (Stick uc) {
        ui = uc;
        ui.addDebugMessage("engine link established");
        yndlg = new YesNoDlg (ui);       
         // IMPORTANT TEST FOR SUDO
            String s = doCommand(LDEVCMD);
            // doCommand returns empty only when fdisk printed nothing on either stream, and that
            // case is taken as lacking sudo permission.
            if (s.trim().length() == 0) {
                ui.setFailMessage(NOSUDO);
                return false;
            }
        return true;
    } // end-of-setUI

    public String getDString(int id)
    
    {
        // getDString(1) gives "/dev/sdb"; id must be 0 to 25 or substring throws.
        return DSTRING+DEVS.substring(id,id+1);
                                                        
    } // end-of-getDString

    /**
     * getDev(2) gives "sdc", with no "/dev/" prefix.
     */
    public String getDev (int id)
    {    return SD+DEVS.substring(id,id+1);
                                                        
    } // end-of-getDev

    /**
     * getDrive("sdc") gives 2; a letter outside a-z gives -1.
     */
    public int getDrive (String dev)
    {    return DEVS.indexOf(dev.substring(2));
    } // end-of-getDrive

    public boolean doTasks (CardInfo ci, String in, boolean fat32, int startstep)
    
    {
        // Reset on every call, so copying goes to the second partition only after partitioning or
        // when the card already has two.
        part2 = false;
        if (startstep == 4) {  // first phase is partitioning
            if (! doPart(ci)) return false;
            // Partitioning formats both volumes itself, so it skips step 3 and goes straight to
            // boot.
            startstep = 2;  // boot and then file copy follow
            part2 = true;
        } else part2 = ci.p2;  // ensure consistent state
        if (startstep == 3) {  // format first
            // fat32 true selects FAT32, so the FAT16 flag is its inverse.
            if (! doForm(ci,!fat32)) return false;
            startstep = 2;  // boot and then file copy follow
        }
        if (startstep == 2) { // boot
            if (! doBoot(ci,!fat32)) return false;
            startstep = 1;  // just file copy follows
        }
        if (startstep == 1) return doCopy(ci,in);
        // A step outside 1 to 4 does nothing and reports success.
        return true;
    } // end-of-doTasks

    public boolean doPart(CardInfo ci)
    {
            yndlg.setInfo("Confirm Partitioning!","You are about to format card "+getDString(ci.id)+" named "+ci.pl1,
                " into two partitions named "+ci.newpl1+" and "+ci.newpl2,"Are you sure you want to continue?");
                     yndlg.setVisible(true);                
               // The answer is read right after setVisible returns, so the dialog must block until
               // the user has answered.
               if (! ui.ynok) {
            lastrc = 1;
            ui.setMessage("Formatting cancelled");
            return false;
        }
        ui.setMessage("Partitioning "+getDString(ci.id)+" into two partitions named "+ci.newpl1+" and "+ci.newpl2);

        // first unmount card, then create partition table (msdos), then build partitions
        unmount (ci,1);
        if (ci.p2) unmount (ci,2);
        // The double quotes close the echo text around the quoted size so it joins as one word;
        // for example psize 64 gives a first partition of "+64M" and the second takes the rest.
        doCommand(ECHO+(ci.p2?DEL2SCR:DEL1SCR)+PART2SCR1+DBLQUOTE+shellQuote(String.valueOf(ui.psize))+DBLQUOTE+PART2SCR2+DBLQUOTE+"|"+FDISK+getDString(ci.id));
        // Only the fdisk result stops the sequence; later results are judged by lastrc at the end,
        // which holds the code of the last command run.
        if (lastrc != 0) return false;
        // and format them as dosfs 16 & 32 volumes  with the given names
        doCommand(MKFS16CMD+shellQuote(ci.newpl1)+" "+getDString(ci.id)+(pform?"p1":"1"));
        doCommand(MKFS32CMD+shellQuote(ci.newpl2)+" "+getDString(ci.id)+(pform?"p2":"2"));
            // Cleared so the mount below actually runs on the freshly formatted volume.
            mounted2 = false;
        // Names are updated before mounting because mount points are built from pl1 and pl2.
        ci.pl1 = ci.newpl1;
        ci.pl2 = ci.newpl2;
        mount(ci,2); // second partition

        return (lastrc == 0);

    } // end-of-doPart

    public boolean doForm(CardInfo ci, boolean fat16)
    
    {
           yndlg.setInfo("Confirm Formatting!","You are about to format card "+getDString(ci.id)+" named "+ci.pl1,
                "","Are you sure you want to continue?");
                     yndlg.setVisible(true);              
               if (! ui.ynok) {
            lastrc = 1;
            ui.setMessage("Formatting cancelled");
            return false;
        }
        ui.setMessage("Formatting "+getDString(ci.id)+(fat16?" as FAT16":" as FAT32"));

        // first unmount card, then create partition table (msdos), then build the partition
        unmount (ci,1);
        if (fat16)
            doCommand(ECHO+DEL1SCR+PART1SCR+DBLQUOTE+"|"+FDISK+getDString(ci.id));
        else
            doCommand(ECHO+DEL1SCR+PART3SCR+DBLQUOTE+"|"+FDISK+getDString(ci.id));
        // and format it as a dosfs 16 or 32 volume with the given name
        doCommand((fat16?MKFS16CMD:MKFS32CMD)+shellQuote(ci.newpl1)+" "+getDString(ci.id)+(pform?"p1":"1"));
        ci.pl1 = ci.newpl1;

        return (lastrc == 0);

    } // end-of-doForm

    public boolean doBoot(CardInfo ci, boolean fat16)
    
    {   dodd = true;
        // bootable first partition
        ui.setMessage("Making card bootable "+(fat16?" as FAT16":" as FAT32"));
        // The partition must be unmounted while dd overwrites its boot record.
        unmount (ci, 1);  // front partition
        // now write the chosen boot record
        String dev = getDev(ci.id) + (pform?"p1":"1");
        // Both writes put the 8 bytes "BOOTDISK" where analyseDrives reads them back: at 64 for
        // FAT16 and at 480 for FAT32.
        if (fat16)
            doCommand(BOOT_CMD16+dev);
        else
            doCommand(BOOT_CMD32+dev);
        mount (ci,1);
        dodd = false;
        return (lastrc == 0);

    } // end-of-DoBoot

    public boolean doCopy(CardInfo ci, String in)
    
    {
        ui.setMessage("Copying files from "+in+" to "+ci.id);
        // navigate to input location first
        doCommand(CD_COMMAND+shellQuote(in));
        if (lastrc != 0) return false;
        // now all files
        doCommand(COPY_COMMAND+ALLROOT+SPACE+shellQuote(MEDIA+ci.pl1+"/."),in);
        if (lastrc != 0) return false;
        // now possible extra folder
        // check
        doCommand(LS_COMMAND+SPACE+shellQuote(MEDIA+(part2?ci.pl2:ci.pl1)+SLASH+ui.cpydir),in);
        if (lastrc != 0) {
            // failed, so make
            doCommand(MKDIR_COMMAND+SPACE+shellQuote(MEDIA+(part2?ci.pl2:ci.pl1)+SLASH+ui.cpydir),in);
            if (lastrc != 0) return false;
        }
        // Copying into "/." places the folder as a subfolder of the volume root.
        doCommand(COPY_COMMAND+COPYALL+shellQuote(ui.cpydir)+SPACE+shellQuote(MEDIA+(part2?ci.pl2:ci.pl1)+"/."),in);

        return (lastrc == 0);

    } // end-of-doCopy

    public void doCleanup (CardInfo ci)
    {   
        // mount does nothing for a partition already marked mounted.
        mount (ci,1); // front partition
        mount (ci,2); // rear partition
    } // end-of-cleanup

    public boolean doEject(CardInfo ci)
        // === will eject up to two partitions if possible
        // and returns TRUE if both are ejected sucessfully
    {
        // When a partition is already marked unmounted no command runs, and lastrc keeps the code
        // of an earlier command.
        unmount (ci, 1);   // front vol
        if (ci.p2) unmount(ci,2); // eject rear vol too
        return (lastrc == 0);
    } // end-of-doEject

    /**
     * mounted1 and mounted2 are single engine fields, not per card, so they track whichever card
     * was last handled.
     */
    void unmount(CardInfo sdc, int partition)
        // unmounts the given partition of the card if it is mounted
    {
        if (partition == 1) { // first
            if (mounted1) {
                String dev = getDString(sdc.id) + (pform?"p1":"1");             
                doCommand(UMNTCMD+dev);

                mounted1 = false;
            }
        } else if (partition == 2) { // second
            if (mounted2) {
                String dev = getDString(sdc.id)+ (pform?"p2":"2");
                doCommand(UMNTCMD+dev);
                mounted2 = false;
            }
        }
    } // end of unmount

    void mount (CardInfo sdc, int partition)
      
    {
        if (partition == 1) {  // 1st partition
            if (! mounted1) {
                String dev = getDev(sdc.id)+ (pform?"p1":"1");
                // The mount point under /media is removed and recreated empty before mounting onto
                // it.
                doCommand(RMDCMD+shellQuote(sdc.pl1));
                doCommand(MKDCMD+shellQuote(sdc.pl1));
                doCommand(MNTCMD+DEV+dev+" "+ MEDIA+shellQuote(sdc.pl1));
            mounted1 = true;
            }
        } else if (partition == 2) { // 2nd partition
            if (! mounted2) {
                String dev = getDev(sdc.id)+ (pform?"p2":"2");
                doCommand(RMDCMD+shellQuote(sdc.pl2));
                doCommand(MKDCMD+shellQuote(sdc.pl2));
                doCommand(MNTCMD+DEV+dev+" "+ MEDIA+shellQuote(sdc.pl2));
                mounted2 = true;
            }
        }
    } // end of mount
        

    public CardInfo[] getCardInfo()

    {
          int drives = analyseDrives();
          ui.addDebugMessage("drives="+drives);
          // The count is only logged; callers use cix, which is null when the scan stops early.
          return cix;
    }

    public int analyseDrives()

    {
        int fmt1 = 0, fmt2 = 0, id;
        boolean bootable = false, rw = false, p2 = false;
        String pl1 = "SMALL", pl2 = "LARGE";
        CardInfo[] ci2;
        long sz = 0;
        int szm = 0;
        int psize1 = 0, psize2 = 0;
        String size="";
        int ncix = 0;
        ui.setMessage("Scanning for suitable cards (" + ui.testssize
                + " or less) ... "+" - please wait ...");


            // list the mounted vfat volumes


            String result1 = doCommand(LISTCMD);
            
            // doCommand joins output lines with CRLF, so this splits them back into lines.
            String[] vv = result1.split(CRLF);  // split on CRLF
            int dc = vv.length; // max of drives
            if (dc == 0) {
                cix = null;
                return 0; // avoid fatal zero-array problems
            }
            ci2 = new CardInfo[dc];
            int nvol = 0; //-number of mount vols
            String sdid = "";
            id = 0;
            int last = 0;
            for (int al = 0; al < dc; al++) {
                // Colons and non-breaking spaces become plain spaces so a line splits on blanks;
                // "/dev/sdb1 on /media/SMALL type vfat (rw,...)" gives pf[0] "/dev/sdb1", pf[2]
                // "/media/SMALL", pf[5] "(rw,...)".
                String vi = vv[al].replace(COLON,SPACE).trim();
                vi = vi.replace(UNISPEC,' ').trim();

                /* Magic idea here is that the VFAT volumes are stored in order of
                 * device ... so if the device changes we've got a new card
                 */
                String[] pf = vi.split(BLNKS);
                if (pf[0].startsWith(DEV)) {
                    String dev = pf[0].substring(DEV.length());
                    String sd = dev.substring(0,3);
                    // A device name longer than 4 characters sets pform, and nothing here sets it
                    // back to false.
                    if (dev.length() > 4) pform = true;
                    id = getDrive(sd);
                    // A new card is detected only when the 3-character drive name changes, so
                    // lines for one drive must be adjacent.
                    if (! sdid.equals(sd)) { // start of new card
                        // The first card has no earlier entry to complete.
                        if (sdid.length() != 0)
                        // complete the entry for the last drive
                            ci2[ncix++] = new CardInfo(last,size,szm,rw,
                               bootable,p2,fmt1,fmt2,pl1,pl2,psize1,psize2);
                        last = id;
                        sdid = sd;
                        // and set up for the next drive
                        nvol = 0;
                        // now get the formatting of the device
                        String r2 = doCommand(LDEVCMD+pf[0].substring(0,sd.length()+DEV.length())
                        ).replace(COLON,SPACE).trim();
                        r2 = r2.replace(UNISPEC,' ').trim();
                        
                        // Without fdisk output the line is skipped, and clearing sdid makes the
                        // next line of this drive retry.
                        if (r2.length() == 0) {
                            sdid = "";
                            continue;
                        }
                        String[] vv2 = r2.split(CRLF);
                        int dc2 = vv2.length;
                        // Two partitions are assumed when the second-to-last fdisk line also
                        // starts with the device; fmt1 and fmt2 then hold PTYPES indexes.
                        p2 = getNumP(vv2,pf[0].substring(0,DEV.length()+sd.length())) == 2;
                        
                        if (p2) {
                            
                            psize1 = getPSize(vv2[dc2-2]);
                            fmt1 = getFormat(vv2[dc2-2]);                            
                            psize2 = getPSize(vv2[dc2-1]);
                            fmt2 = getFormat(vv2[dc2-1]);
                        } else {
                            psize1 = getPSize(vv2[dc2-1]);
                            fmt1 = getFormat(vv2[dc2-1]);
                            
                        }

                        r2 = vv2[0].trim();
                        if (r2.length() == 0) r2 = vv2[1].trim();
                        String[] sizes = r2.split(" +");
                        // Field 4 of the header line is read as bytes; for example 3965190144
                        // gives 3965190 KB and 3965 MB.
                        sz = ui.getLong(sizes[4],0)/1000; // KBytes,
                        szm = (int)(sz/1000);  // MBytes approx
                        size = ui.getSize2((int)sz);                        
                        
                    }
                    // looking for the volume (only 2 vols supported) on the
                    // device
                    int partid = 1;
                    // Skips the drive name, so "sdb2" and "sdbp2" both give "2"; only partition 2
                    // goes to pl2.
                    String pid = dev.substring(pform?4:3);
                    
                    if ("1".equals(pid)&&(nvol==0)) nvol = 1;
                    else if ("2".equals(pid)) {
                        nvol = partid = 2;
                    }

                    String pt = pf[2];
                    if (pt.startsWith(MEDIA)) {
                        // got a mounted front or back
                        if (partid == 1) { // first
                            pl1 = pt.substring(MEDIA.length());
                            bootable = false;
                            // now unmount and retest for a bootable card
                            String dev0 = sd+(pform?"p1":"1");
                            doCommand(UMNTCMD+DEV+dev0);
                            String re1 = "";
                            // Reading 72 bytes (64+8) or 488 bytes (480+8) ends exactly on the
                            // marker written by doBoot; other PTYPES indexes leave bootable false.
                            if (fmt1 == 1 || fmt1 == 2) {
                                re1 = doCommand(BT16_COMMAND+dev0);
                            }
                            else if (fmt1 == 3) {
                                re1 = doCommand(BT32_COMMAND+dev0);
                            }
                            if (re1.endsWith(BOOTDISK))
                                bootable = true;
                            // now remount the media
                            doCommand(RMDCMD+shellQuote(pl1));
                            doCommand(MKDCMD+shellQuote(pl1));
                            doCommand(MNTCMD+DEV+dev0+ SPACE+ MEDIA+shellQuote(pl1));

                        } else { // rear second partition
                            pl2 = pt.substring(MEDIA.length());
                        }
                    }

                    // get the read only/write flags
                    
                    String dsc = pf[5].toUpperCase();                    
                    // Upper-cased, so "rw" in the mount options matches; anything else counts as
                    // read-only.
                    if (dsc.indexOf(RW) != -1)
                        rw = true;
                    else if (dsc.indexOf(RO) != -1)
                        rw = false;
                    else rw = false;

                }
            } // end-of-all lines for analysis

            // The loop writes an entry only when the next drive starts, so the last drive is
            // written here, when there was one.
            if (sdid.length() != 0) ci2[ ncix++] = new CardInfo(last,size,szm,rw,bootable,p2,fmt1,fmt2,pl1,pl2,
                psize1,psize2);

            cix = new CardInfo[ncix];
            for (int m=0; m<ncix; m++) cix[m] = ci2[m];
        return ncix;
    } // end-of-analyse
    
    int getPSize (String vi)
    {   // returns size of the listed partition in Mb
        String pfs[] = vi.split(BLNKS);
        // Field 3 of a partition line is read as 1024-byte blocks; 2097152 gives 2048.
        return ui.getInt(pfs[3],0)/1024;
    } // end-of-getPSize
    
    int getNumP (String[] list, String id)
    {   // returns number of partitions on one listed entry marked by id
        int p = 1;
        // The list needs at least two lines.
        String lastline = list[list.length-2];
        if (lastline.startsWith(id)) p = 2;
        return p;
    } // end-of-getNumP
    
    public  int getFormat (String vi)
                                 {
        // index of the last partition type found in the line, 0 if none
                                     for (int al = CardInfo.PTYPES.length-1;
                                           al>0;al--)
                                         if (vi.indexOf(CardInfo.PTYPES[al])!=-1) return al;
                                         return 0;
                                 }

    private static String shellQuote (String s)
    {   // wraps a value as a single bash word
        // For example a'b becomes 'a'\''b', which bash reads back as a'b.
        return QUOTE + s.replace(QUOTE, "'\\''") + QUOTE;
    } // end-of-shellQuote

    public String doCommand (String cm) 
    
    {
        return doCommand(cm,null, false);
    } // end-of-doCommand
    
     public String doCommand (String cm, boolean md)
    
    {
        return doCommand(cm,null, md);
    } // end-of-doCommand    
    
    public String doCommand (String cm, String dir)
        // executes OS command and returns result (if any)
        //  and also sets lastrc to its return code
    {
        return doCommand(cm,dir, false);
    } // end-of-doCommand

    public String doCommand (String cm, String dir, boolean mandel)
        // executes OS command and returns result (if any)
        //  and also sets lastrc to its return code
    {
        // A null environment and a null directory make the child inherit both from this process.
        final String[] environment = null;
        String[] command = new String[3];
        String cmds = "", s = "";
        String strLine = "";
        int linecount = 0, rc = 0;
        command[0] = BASH;
        command[1] = BOPT;
        command[2] = cm;
        try {
            File where = (dir == null? null : new File (dir));
            Process p = rt.exec(command,environment,where);
            InputStream is = p.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            InputStream es = p.getErrorStream();
            InputStreamReader esr = new InputStreamReader(es);
            BufferedReader ebr = new BufferedReader(esr);
            
                while ((strLine = br.readLine()) != null) {
                    s += (linecount++>0?CRLF:"")+strLine; // add cr only after 1st
                    
                }
            // no output, so collect the error stream instead
            if (s=="") {
                // A reply holding just the "!Error " marker with no stderr text is turned back
                // into empty.
                if (!dodd) s = ERROR; // flag error
                while ((strLine = ebr.readLine()) != null) {
                    s += CRLF+strLine; // add line
                }
                if (s.equals(ERROR)) s = "";
            } 
                rc = p.waitFor();
                lastrc = rc;
                if (dodd && rc != 0) {
                    // In dd mode a nonzero exit code is flagged even when output was read.
                    s = ERROR+CRLF+s;
                }
                ui.addDebugMessage("Command '"+cm+"' = '"+s+"'");
                ui.addDebugMessage("   return code was "+rc);
               cmds = s;

        } catch (Exception e) {
              cmds = ERROR+e+CRLF; // report exception
              // -1 marks that the command could not be run or read, as opposed to an exit code.
              lastrc = -1;
              ui.addDebugMessage("Command '"+cm+"' = failed - "+e);
        }
        return cmds;
    } // end-of-doCommand
    
    
    
  } // end of SLEngine

// ***end of SLEngine.java***
