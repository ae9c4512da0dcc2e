import java.awt.GridLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class tells the user something and waits for OK, or for dispose() from the engine
 */

  public class OKDlg extends JDialog

  {
        JLabel line1 = new JLabel(), line2 = new JLabel();
        JButton ok = new JButton("OK");

    public OKDlg (Stick uc)
    {
        super(uc, true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        JPanel p = new JPanel(new GridLayout(0, 1));
        p.add(line1); p.add(line2);
        JPanel b = new JPanel();
        b.add(ok);
        p.add(b);
        add(p);
        ok.addActionListener(e -> dispose());
    } // end-of-OKDlg

    public void setInfo (String title, String s1, String s2)
    {
        setTitle(title);
        line1.setText(s1); line2.setText(s2);
        pack();
        setLocationRelativeTo(getOwner());
    } // end-of-setInfo

  } // end of OKDlg

// end of OKDlg.java
