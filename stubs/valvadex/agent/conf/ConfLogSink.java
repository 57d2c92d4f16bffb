// Stand-in for the agent's log sink settings, set from Configure on each read of the settings file.
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfLogSink {
    public static boolean logsink_enabled = false;
    public static boolean logsink_limit_content_enabled = true;
    public static int logsink_limit_content_length = 10000;
    public static String logsink_category_logback = "";
    public static boolean logsink_trace_enabled = true;
    public static boolean logsink_trace_txid_enabled = true;
    public static boolean logsink_trace_mtid_enabled = true;
    public static boolean logsink_trace_custid_enabled = true;
    public static boolean logsink_trace_login_enabled = true;
    public static boolean logsink_trace_httphost_enabled = true;

    public static void apply(Configure conf) {
        logsink_enabled = conf.getBoolean("logsink_enabled", false);
        logsink_limit_content_enabled = conf.getBoolean("logsink_limit_content_enabled", true);
        logsink_limit_content_length = conf.getInt("logsink_limit_content_length", 10000);
        logsink_category_logback = conf.getValue("logsink_category_logback", "");
        logsink_trace_enabled = conf.getBoolean("logsink_trace_enabled", true);
        logsink_trace_txid_enabled = conf.getBoolean("logsink_trace_txid_enabled", true);
        logsink_trace_mtid_enabled = conf.getBoolean("logsink_trace_mtid_enabled", true);
        logsink_trace_custid_enabled = conf.getBoolean("logsink_trace_custid_enabled", true);
        logsink_trace_login_enabled = conf.getBoolean("logsink_trace_login_enabled", true);
        logsink_trace_httphost_enabled = conf.getBoolean("logsink_trace_httphost_enabled", true);
    }
}
