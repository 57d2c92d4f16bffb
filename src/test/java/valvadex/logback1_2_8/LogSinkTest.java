package valvadex.logback1_2_8;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import valvadex.agent.Configure;

/** Runs real logback under the agent and reads the [logsink] lines that LogTracer prints. */
class LogSinkTest {
    private static final Path CONF = Paths.get("target/test.conf");

    /** Writes the settings, has the agent read them again, then logs one line. */
    static List<String> sent(String settings, String logger, String message, Throwable t) throws IOException {
        Files.write(CONF, settings.getBytes("UTF-8"));
        Configure.getInstance().reload();
        return log(logger, message, t);
    }

    static List<String> log(String logger, String message, Throwable t) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            LoggerFactory.getLogger(logger).info(message, t);
        } finally {
            System.setOut(out);
        }
        List<String> lines = new ArrayList<String>();
        for (String line : buf.toString().split("\n")) {
            if (line.startsWith("[logsink]")) {
                lines.add(line);
            }
        }
        return lines;
    }

    static String file() throws IOException {
        return new String(Files.readAllBytes(Paths.get("target/test.log")), "UTF-8");
    }

    @Test
    void shipsEachLineOncePerAppender() throws IOException {
        long before = System.currentTimeMillis();
        List<String> lines = sent("logsink_enabled=true", "job1", "hello", null);
        String fields = ", level=INFO, loggerName=job1, threadName=" + Thread.currentThread().getName() + "} content=";
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).endsWith("category=AppLog truncated=false orgContentLength=0 {appender=CONSOLE"
                + fields + "C INFO job1 - hello\\n"), lines.get(0));
        assertTrue(lines.get(1).endsWith("{appender=FILE" + fields + "F INFO job1 - hello\\n"), lines.get(1));
        long time = Long.parseLong(lines.get(0).split("[= ]")[2]);
        assertTrue(time >= before && time <= System.currentTimeMillis());
        assertTrue(file().contains("F INFO job1 - hello\n"));
    }
}
