/*
 * Each test drives logback through two appenders, CONSOLE and FILE, whose formatted lines start
 * with C and F, and checks the log sink records sent for one logging call. sent overwrites the
 * settings file and reloads it at once, while log logs again under whatever settings are already
 * in force. Output is collected by swapping System.out around that one call. Each write replaces
 * the whole file, so keys a test leaves out go back to their defaults, while FILE output keeps
 * growing in target/test.log across tests.
 */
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
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/** Runs real logback under the agent and reads the [logsink] lines that LogTracer prints. */
class LogSinkTest {
    /**
     * No test restores this file, so the last test's settings stay in it.
     */
    private static final Path CONF = Paths.get("target/test.conf");

    /** Writes the settings, has the agent read them again, then logs one line. */
    static List<String> sent(String settings, String logger, String message, Throwable t) throws IOException {
        Files.write(CONF, settings.getBytes("UTF-8"));
        // Calls reload directly instead of waiting for the watcher thread, so the new settings
        // apply to the very next logging call.
        Configure.getInstance().reload();
        return log(logger, message, t);
    }

    static List<String> log(String logger, String message, Throwable t) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is restored in finally even if logging throws, so later output is not
        // swallowed by this buffer.
        System.setOut(new PrintStream(buf, true));
        try {
            LoggerFactory.getLogger(logger).info(message, t);
        } finally {
            System.setOut(out);
        }
        List<String> lines = new ArrayList<String>();
        // LogTracer turns newlines inside content into a backslash followed by n, so each record
        // is one line and splitting on real newlines keeps records whole.
        for (String line : buf.toString().split("\n")) {
            if (line.startsWith("[logsink]")) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Returns everything FILE has written, earlier tests' lines included, which is why callers
     * check with contains.
     */
    static String file() throws IOException {
        return new String(Files.readAllBytes(Paths.get("target/test.log")), "UTF-8");
    }

    @Test
    void shipsEachLineOncePerAppender() throws IOException {
        long before = System.currentTimeMillis();
        List<String> lines = sent("logsink_enabled=true", "job1", "hello", null);
        // Fields print sorted by key, so the map text runs appender, level, loggerName,
        // threadName.
        String fields = ", level=INFO, loggerName=job1, threadName=" + Thread.currentThread().getName() + "} content=";
        // One record per appender, CONSOLE before FILE, each carrying that appender's formatted
        // line with its newline escaped.
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).endsWith("category=AppLog truncated=false orgContentLength=0 {appender=CONSOLE"
                + fields + "C INFO job1 - hello\\n"), lines.get(0));
        assertTrue(lines.get(1).endsWith("{appender=FILE" + fields + "F INFO job1 - hello\\n"), lines.get(1));
        // Splitting "[logsink] time=123 category=..." on '=' and space gives "[logsink]", "time",
        // "123", ..., so index 2 is the time, which must fall between the two clock reads.
        long time = Long.parseLong(lines.get(0).split("[= ]")[2]);
        assertTrue(time >= before && time <= System.currentTimeMillis());
        assertTrue(file().contains("F INFO job1 - hello\n"));
    }

    @Test
    void switchesStopSendingButNotWriting() throws IOException {
        // With the sink off nothing is sent, yet the file check at the end shows FILE still wrote
        // the line.
        assertTrue(sent("logsink_enabled=false", "job2", "off", null).isEmpty());
        assertTrue(sent("logsink_enabled=true\ntrace_logback_appender_enabled=false", "job2", "off2", null).isEmpty());
        // Both messages appear back to back, so neither switch stops the appenders themselves.
        assertTrue(file().contains("F INFO job2 - off\nF INFO job2 - off2\n"));
    }

    @Test
    void sendsOnlyChosenAppenders() throws IOException {
        // trace_logback_appender_set limits sending to the named appenders.
        List<String> lines = sent("logsink_enabled=true\ntrace_logback_appender_set=FILE", "job3", "m", null);
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).contains("{appender=FILE,"));
        // FILE is in both lists and the ignore list wins, leaving only CONSOLE.
        lines = sent("logsink_enabled=true\ntrace_logback_appender_set=FILE,CONSOLE\nignore_logback_appender_set=FILE",
                "job3", "m", null);
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).contains("{appender=CONSOLE,"));
    }

    @Test
    void dropsIgnoredLoggers() throws IOException {
        // job4.b is listed, so nothing is sent; job4.c is not, so log, which keeps these settings,
        // still gets two records.
        assertTrue(sent("logsink_enabled=true\nignore_logback_logger_name_set=job4.a,job4.b", "job4.b", "m", null).isEmpty());
        assertEquals(2, log("job4.c", "m", null).size());
    }

    @Test
    void assemblesMessageAndStack() throws IOException {
        Exception e = new IllegalStateException("boom");
        e.setStackTrace(new StackTraceElement[] { new StackTraceElement("A", "a", "A.java", 1),
                new StackTraceElement("B", "b", "B.java", 2) });
        // With trace_logback_original_enabled off, content is the raw message followed by the
        // stack instead of the layout's formatted line.
        String conf = "logsink_enabled=true\ntrace_logback_original_enabled=false\ntrace_logback_stack_depth=";
        // Depth 1 keeps only the first frame, A.a, and the exception class also becomes a field.
        String line = sent(conf + 1, "job5", "failed", e).get(0);
        assertTrue(line.contains("{appender=CONSOLE, exception=java.lang.IllegalStateException, level="));
        assertTrue(line.endsWith("content=failed\\njava.lang.IllegalStateException: boom\\n\tat A.a(A.java:1)\\n"), line);
        // Depth 0 keeps no frames, so content ends right after the exception's own line.
        assertTrue(sent(conf + 0, "job5", "failed", e).get(0).endsWith("boom\\n"));
    }

    @Test
    void truncatesLongContent() throws IOException {
        String conf = "logsink_enabled=true\ntrace_logback_limit_content_length=10\ntrace_logback_original_enabled=";
        // The layout line "C INFO job6 - 0123456789abcdef" plus its newline is 14 + 16 + 1 = 31
        // characters; the first 10, "C INFO job", are kept and the marker appended.
        String line = sent(conf + true, "job6", "0123456789abcdef", null).get(0);
        assertTrue(line.contains(" truncated=true orgContentLength=31 "), line);
        assertTrue(line.endsWith("content=C INFO job ...(truncated)"), line);
        // The raw message is 16 characters, cut to "0123456789"; here the escaped newline still
        // follows the marker.
        line = sent(conf + false, "job6", "0123456789abcdef", null).get(0);
        assertTrue(line.contains(" truncated=true orgContentLength=16 "), line);
        assertTrue(line.endsWith("content=0123456789 ...(truncated)\\n"), line);
    }

    @Test
    void choosesCategoryPerAppender() throws IOException {
        // CONSOLE maps to ConsoleLog; FILE's value starts with #, and its record takes the general
        // logsink_category_logback value instead.
        List<String> lines = sent("logsink_enabled=true\nlogsink_category_logback=Unified\n"
                + "logsink_logback_appender_category=CONSOLE:ConsoleLog,FILE:#off", "job7", "m", null);
        assertTrue(lines.get(0).contains(" category=ConsoleLog "));
        assertTrue(lines.get(1).contains(" category=Unified "));
        // An entry with no colon gives CONSOLE its own name as category; FILE, unmapped and with
        // no general category set, gets the default AppLog.
        lines = sent("logsink_enabled=true\nlogsink_logback_appender_category=CONSOLE", "job7", "m", null);
        assertTrue(lines.get(0).contains(" category=CONSOLE "));
        assertTrue(lines.get(1).contains(" category=AppLog "));
    }

    @Test
    void tagsLinesWithTheTraceContext() throws IOException {
        TraceContext ctx = TraceContextManager.start();
        ctx.txid = 11;
        ctx.mtid = 22;
        ctx.custid = "c";
        ctx.login = "u";
        ctx.http_host = "h";
        try {
            // Context values become fields named with @, which sort before appender, while the
            // host appears as httphost.
            assertTrue(sent("logsink_enabled=true", "job8", "m", null).get(0)
                    .contains("{@custid=c, @login=u, @mtid=22, @txid=11, appender=CONSOLE, httphost=h, level="));
            // With logsink_trace_enabled off, login and host are left out while txid, mtid and
            // custid stay.
            assertTrue(sent("logsink_enabled=true\nlogsink_trace_enabled=false", "job8", "m", null).get(0)
                    .contains("{@custid=c, @mtid=22, @txid=11, appender=CONSOLE, level="));
            // A zero mtid and an empty custid are left out; log keeps the settings above, so login
            // and host stay hidden too.
            ctx.mtid = 0;
            ctx.custid = "";
            assertTrue(log("job8", "m", null).get(0).contains("{@txid=11, appender=CONSOLE, level="));
        } finally {
            TraceContextManager.end();
        }
        // After end no context is bound, so no trace fields appear.
        assertTrue(log("job8", "m", null).get(0).contains("{appender=CONSOLE, level="));
    }

    @Test
    void appliesEditedSettingsWhileRunning() throws Exception {
        assertEquals(2, sent("logsink_enabled=true", "job9", "m", null).size());
        // Gives the rewrite a chance at a different modification time, which the watcher compares
        // with the one reload recorded.
        Thread.sleep(50);
        // Written without reload, so only the watcher thread can pick this change up.
        Files.write(CONF, "logsink_enabled=true\nignore_logback_appender_set=CONSOLE".getBytes("UTF-8"));
        // The watcher looks once a second, so this polls for up to 5 s until only FILE sends.
        long end = System.currentTimeMillis() + 5000;
        while (log("job9", "m", null).size() != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        List<String> lines = log("job9", "m", null);
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).contains("{appender=FILE,"));
    }
}
