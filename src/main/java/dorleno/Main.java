package dorleno;

public class Main {

    public static void main(final String[] args) {
        // Swing components are built on the event dispatch thread, as Swing requires; main itself
        // returns at once.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                MainFrame frame = new MainFrame(new Server());
                frame.setVisible(true);
                // une cave en argument : le serveur démarre tout de suite et redémarre après chaque session
                if (args.length > 0) {
                    frame.setAutoStart(true);
                    frame.setOcPath(args[0]);
                }
            }
        });
    }
}
