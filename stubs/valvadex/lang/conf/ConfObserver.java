// Stand-in for the agent's settings observers: tasks that run after each read of the settings file.
package valvadex.lang.conf;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConfObserver {
    private static final Map<String, Runnable> tasks = new LinkedHashMap<String, Runnable>();

    public static synchronized void add(String name, Runnable task) {
        tasks.put(name, task);
    }

    public static synchronized void run() {
        for (Runnable task : tasks.values()) {
            task.run();
        }
    }
}
