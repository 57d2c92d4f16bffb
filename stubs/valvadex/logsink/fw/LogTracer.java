// Stand-in for the agent's link to its log collector: prints each LineLog as one [logsink] line on standard output.
package valvadex.logsink.fw;

import valvadex.logsink.LineLog;

public class LogTracer {
    public static void send(LineLog log) {
        System.out.println("[logsink] time=" + log.time + " category=" + log.category + " truncated=" + log.truncated
                + " orgContentLength=" + log.orgContentLength + " " + log.fields + " content="
                + log.content.replace("\n", "\\n"));
    }
}
