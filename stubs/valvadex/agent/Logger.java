// Stand-in for the agent's own logger: prints to standard error.
package valvadex.agent;

public class Logger {
    public static void println(String id, Throwable t) {
        System.err.println("[" + id + "] " + t);
        t.printStackTrace();
    }
}
