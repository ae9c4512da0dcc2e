// Stand-in for Windows starting the program: os.name is set once the AWT toolkit and the process
// launcher have read the real one (given as -Dos.name it breaks both on Linux), then Stick starts
// with the given arguments.
public class Windows {

    public static void main(String[] args) throws Exception {
        java.awt.Toolkit.getDefaultToolkit();
        Class.forName("java.lang.ProcessImpl");
        System.setProperty("os.name", "Windows 10");
        Stick.main(args);
    }
}
