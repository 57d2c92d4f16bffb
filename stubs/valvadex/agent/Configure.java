// Stand-in for the agent's settings: reads the properties file named by -Dvalvadex.config (default valvadex.conf),
// and reads it again, setting ConfLogSink and running the ConfObserver tasks, when its modification time changes.
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import valvadex.agent.conf.ConfLogSink;
import valvadex.lang.conf.ConfObserver;

public class Configure {
    private static final Configure instance = new Configure();

    private final File file = new File(System.getProperty("valvadex.config", "valvadex.conf"));
    private volatile Properties props = new Properties();
    private volatile long lastModified;

    private Configure() {
        reload();
        Thread watcher = new Thread("valvadex-config-watcher") {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(1000);
                        if (file.lastModified() != lastModified) {
                            reload();
                        }
                    } catch (Throwable t) {
                        Logger.println("config", t);
                    }
                }
            }
        };
        watcher.setDaemon(true);
        watcher.start();
    }

    public static Configure getInstance() {
        return instance;
    }

    public synchronized void reload() {
        lastModified = file.lastModified();
        Properties read = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                read.load(in);
            } catch (IOException e) {
                Logger.println("config", e);
            }
        }
        props = read;
        ConfLogSink.apply(this);
        ConfObserver.run();
    }

    public String getValue(String key) {
        return getValue(key, null);
    }

    public String getValue(String key, String def) {
        String value = props.getProperty(key);
        return value == null ? def : value.trim();
    }

    public int getInt(String key, int def) {
        try {
            return Integer.parseInt(getValue(key, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public boolean getBoolean(String key, boolean def) {
        return Boolean.parseBoolean(getValue(key, String.valueOf(def)));
    }
}
