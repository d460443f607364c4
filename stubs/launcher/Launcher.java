// Stand-in for the main launcher, which is another program: the jar behind the LAUNCHER update.
// It writes how the starter started it into launcher-started.txt in its working folder, then exits.

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class Launcher {

    public static void main(final String[] args) throws IOException {
        final PrintWriter writer = new PrintWriter(new FileWriter("launcher-started.txt"));

        for(final String name : new String[] {"launcher.debug", "launcher.stacktrace",
                "launcher.usecustomdir", "launcher.customdir"}) {
            writer.println(name + "=" + System.getProperty(name));
        }

        writer.println("APPDATA=" + System.getenv("APPDATA"));
        writer.println("working folder=" + System.getProperty("user.dir"));
        writer.close();
    }

}
