import java.awt.GridLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class asks the user Yes or No and leaves the answer in ui.ynok; closing it is No
 */

  public class YesNoDlg extends JDialog

  {
        Stick ui;
        JLabel line1 = new JLabel(), line2 = new JLabel(), line3 = new JLabel();
        JButton yes = new JButton("Yes"), no = new JButton("No");

    public YesNoDlg (Stick uc)
    {
        super(uc, true);  // modal: setVisible returns once answered
        ui = uc;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        JPanel p = new JPanel(new GridLayout(0, 1));
        p.add(line1); p.add(line2); p.add(line3);
        JPanel b = new JPanel();
        b.add(yes); b.add(no);
        p.add(b);
        add(p);
        yes.addActionListener(e -> answer(true));
        no.addActionListener(e -> answer(false));
    } // end-of-YesNoDlg

    public void setInfo (String title, String s1, String s2, String s3)
    {
        setTitle(title);
        line1.setText(s1); line2.setText(s2); line3.setText(s3);
        ui.ynok = false;  // closing the window answers No
        pack();
        setLocationRelativeTo(ui);
    } // end-of-setInfo

    void answer (boolean ok)
    {
        ui.ynok = ok;
        dispose();
    } // end-of-answer

  } // end of YesNoDlg

// end of YesNoDlg.java
