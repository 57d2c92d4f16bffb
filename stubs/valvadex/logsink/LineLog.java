// Stand-in for the agent's log sink record.
package valvadex.logsink;

import java.util.Map;
import java.util.TreeMap;

public class LineLog {
    public long time;
    public String content;
    public String category;
    public boolean truncated;
    public int orgContentLength;
    public final Fields fields = new Fields();

    public static class Fields extends TreeMap<String, Object> {
        public void putStringMapAll(Map<String, String> map) {
            putAll(map);
        }
    }
}
