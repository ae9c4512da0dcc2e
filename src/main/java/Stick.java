/*
 * Builds the main window, then main picks an engine by os.name and enables the buttons only once
 * engine.setUI accepts this window. Each button runs doScan, doTask or doEject on a new thread, so
 * every change to Swing goes through invokeLater. A scan must come first: it fills cards, whose
 * order matches the entries of cardlist, and getCard maps the chosen entry back to a CardInfo.
 * Before calling the engine, doTask copies the form into psize, cpydir and the card's newpl1 and
 * newpl2, which the engine reads.
 */
import java.awt.BorderLayout;
import java.awt.GridLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * This class is the main window: it starts the engine for the OS and hands the user's
 * choices to it
 */

  public class Stick extends JFrame

  {
    //+Data

        static final String[] TASKS = {"", "Copy files", "Make bootable", "Format", "Partition"};

        // read by the engines
        boolean ynok = false, elevated = false;
        int psize = 16, testisize = 32000, osversion = 0;
        String testssize = "32GB", cpydir = "";

        /**
         * Null until main sets it after the window is shown; the disabled buttons keep the
         * handlers from reaching it before then.
         */
        SAEngine engine;
        /**
         * Parallel to the cardlist entries; null until the first scan.
         */
        CardInfo[] cards = null;

        JComboBox<String> cardlist = new JComboBox<>();
        JTextField source = new JTextField(System.getProperty("user.dir"), 24),
                   folder = new JTextField(8), label1 = new JTextField(11),
                   label2 = new JTextField(11), size = new JTextField(String.valueOf(psize), 5);
        JCheckBox fat32 = new JCheckBox("FAT32");
        JButton scan = new JButton("Scan"), eject = new JButton("Eject");
        JButton[] tasks = new JButton[TASKS.length];
        JTextArea log = new JTextArea(12, 60);
        JLabel status = new JLabel(" ");

    //+Methods

    public Stick (String[] args)
    {
        super("Stick");
        for (String a : args) if (a.equals("elevated")) elevated = true;
        String os = System.getProperty("os.name");
        // Takes the text after "Windows " as the version: "Windows 10" gives 10, while "Windows
        // 8.1" or "Windows Server 2019" fail to parse and give 0.
        if (os.startsWith("Windows ")) osversion = getInt(os.substring(8), 0);
        JButton browse = new JButton("Browse");
        browse.addActionListener(e -> {
            JFileChooser fc = new JFileChooser(source.getText());
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
                source.setText(fc.getSelectedFile().getPath());
        });
        // Also fires when doScan selects entry 0, so the label fields show the chosen card's
        // current labels, ready to edit before a format or partition.
        cardlist.addActionListener(e -> {
            CardInfo ci = getCard();
            if (ci != null) { label1.setText(ci.pl1); label2.setText(ci.pl2); }
        });
        JPanel form = new JPanel(new GridLayout(0, 2));
        form.add(new JLabel("Card")); form.add(cardlist);
        JPanel src = new JPanel(new BorderLayout());
        src.add(source); src.add(browse, BorderLayout.EAST);
        form.add(new JLabel("Source folder")); form.add(src);
        form.add(new JLabel("Folder to copy whole")); form.add(folder);
        form.add(new JLabel("Label of partition 1")); form.add(label1);
        form.add(new JLabel("Label of partition 2")); form.add(label2);
        form.add(new JLabel("Size of partition 1 (MB)")); form.add(size);
        form.add(new JLabel("")); form.add(fat32);
        JPanel buttons = new JPanel();
        buttons.add(scan);
        // Off the event thread, so the engine's blocking work and its modal dialogs leave the
        // window responsive.
        scan.addActionListener(e -> new Thread(this::doScan).start());
        // Runs from the last task down, so the row reads Partition, Format, Make bootable, Copy
        // files; tasks[0] stays null because TASKS[0] is blank, and setActions starts at 1 for
        // that reason.
        for (int step = tasks.length-1; step > 0; step--) {
            final int st = step;
            tasks[step] = new JButton(TASKS[step]);
            tasks[step].addActionListener(e -> new Thread(() -> doTask(st)).start());
            buttons.add(tasks[step]);
        }
        buttons.add(eject);
        eject.addActionListener(e -> new Thread(this::doEject).start());
        setActions(false);  // until the engine is linked
        log.setEditable(false);
        JPanel top = new JPanel(new BorderLayout());
        top.add(form); top.add(buttons, BorderLayout.SOUTH);
        add(top, BorderLayout.NORTH);
        add(new JScrollPane(log));
        add(status, BorderLayout.SOUTH);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        pack();
    } // end-of-Stick

    public static void main (String[] args)
    {
        Stick ui = new Stick(args);
        ui.setVisible(true);
        // Tests for "Windows" without the trailing space that the version parse needs.
        ui.engine = System.getProperty("os.name").startsWith("Windows") ? new WEngine() : new SLEngine();
        // When setUI returns false the buttons stay disabled from the constructor.
        if (ui.engine.setUI(ui)) {
            ui.setActions(true);
            ui.setMessage("Engine linked: "+ui.engine.getClass().getName());
        }
    } // end-of-main

    void setActions (boolean on)
    {
        scan.setEnabled(on);
        eject.setEnabled(on);
        for (int step = 1; step < tasks.length; step++) tasks[step].setEnabled(on);
    } // end-of-setActions

    CardInfo getCard ()
    {
        int i = cardlist.getSelectedIndex();
        // Null before any scan, with nothing selected, or when the selection lies outside the
        // current array.
        return (cards == null || i < 0 || i >= cards.length) ? null : cards[i];
    } // end-of-getCard

    void doScan ()
    {
        cards = engine.getCardInfo();
        // An engine that returns null is read as no cards, so the length checks below hold.
        if (cards == null) cards = new CardInfo[0];
        String[] names = new String[cards.length];
        for (int i = 0; i < cards.length; i++) {
            CardInfo ci = cards[i];
            // Entry text such as "/dev/sdt 268MB CARD FAT16"; a two-partition card adds "/DATA"
            // and "/FAT32" and may end in " bootable". fmt1 and fmt2 must lie in 0 to 3 to index
            // PTYPES.
            names[i] = engine.getDString(ci.id)+" "+ci.ss+" "+ci.pl1+(ci.p2?"/"+ci.pl2:"")+" "
                +CardInfo.PTYPES[ci.fmt1]+(ci.p2?"/"+CardInfo.PTYPES[ci.fmt2]:"")+(ci.bt?" bootable":"");
            addLogMessage(names[i]);
        }
        SwingUtilities.invokeLater(() -> {
            cardlist.setModel(new DefaultComboBoxModel<>(names));
            // Index -1 clears the selection when nothing was found.
            cardlist.setSelectedIndex(names.length > 0 ? 0 : -1);  // fills the labels
        });
        setMessage(cards.length == 0 ? "No card found" : cards.length+" card(s) found");
    } // end-of-doScan

    boolean doTask (int step)
    {
        CardInfo ci = getCard();
        if (ci == null) {
            setMessage("No card chosen - scan first");
            return false;
        }
        // Text that does not parse keeps the previous psize.
        psize = getInt(size.getText(), psize);
        cpydir = folder.getText().trim();
        // The engine writes newpl1 and newpl2 when it formats or partitions; a copy leaves the old
        // labels.
        ci.newpl1 = label1.getText().trim();
        ci.newpl2 = label2.getText().trim();
        // step is the TASKS index: 1 copy, 2 make bootable, 3 format, 4 partition.
        boolean ok = engine.doTasks(ci, source.getText(), fat32.isSelected(), step);
        // Cleanup runs whether or not the tasks succeeded.
        engine.doCleanup(ci);
        setMessage(TASKS[step]+(ok?" succeeded":" failed"));
        return ok;
    } // end-of-doTask

    boolean doEject ()
    {
        CardInfo ci = getCard();
        // With no card chosen the engine is not called and the eject is reported as failed.
        boolean ok = ci != null && engine.doEject(ci);
        setMessage(ok ? "The card can be removed" : "The card could not be ejected");
        return ok;
    } // end-of-doEject

    public void addDebugMessage (String s)
    {
        System.out.println(s);
    } // end-of-addDebugMessage

    public void addLogMessage (String s)
    {
        SwingUtilities.invokeLater(() -> log.append(s+"\n"));
    } // end-of-addLogMessage

    public void setMessage (String s)
    {
        SwingUtilities.invokeLater(() -> status.setText(s));
        addLogMessage(s);
    } // end-of-setMessage

    public void setFailMessage (String s)
    {
        setMessage(s);
        // All action buttons stay off; nothing in this class turns them back on.
        setActions(false);
    } // end-of-setFailMessage

    /**
     * Size text from kilobytes of 1000 bytes: 3965190 gives "3.9GB", 63000 "63MB".
     */
    public String getSize2 (int kb)
    {
        // Truncates rather than rounds: 3965190 gives 3 whole GB and 3965190/100000 = 39, whose
        // last digit 9 is the tenth.
        if (kb >= 1000000) return (kb/1000000)+"."+(kb/100000%10)+"GB";
        return (kb/1000)+"MB";
    } // end-of-getSize2

    /**
     * Cards come in powers of 2 GB, so another whole number of GB is probably a hard disk.
     */
    public boolean maybeHardDisk (int mb)
    {
        // 250000 MB rounds to 250, and 250 & 249 is nonzero, so true; 3965 rounds to 4 and 4 & 3
        // is 0, so false; 500 rounds to 1, a power of 2; under 500 rounds to 0 and is never
        // flagged.
        long gb = Math.round(mb/1000.0);
        return gb != 0 && (gb & (gb-1)) != 0;
    } // end-of-maybeHardDisk

    public long getLong (String s, long dflt)
    {
        try {
            // Trailing text makes the parse fail, so "16MB" gives the default rather than 16.
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    } // end-of-getLong

    public int getInt (String s, int dflt)
    {
        // Narrowing keeps only the low 32 bits of values outside the int range.
        return (int) getLong(s, dflt);
    } // end-of-getInt

  } // end of Stick

// end of Stick.java
