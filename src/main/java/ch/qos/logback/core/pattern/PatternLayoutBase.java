/*
 * After the pattern layout renders an event, turns the event into a LineLog and sends it through
 * LogTracer, while returning the rendered text unchanged. writeLoopOnConverters renders first and
 * then applies the global switches and the appender-name filters. weaveAppender builds the content
 * and fields, and addTraceTag adds ids from the context captured in the event's constructor. It
 * depends on weaveAppenderName having already been set by the appender and then by the encoder.
 */
package ch.qos.logback.core.pattern;

import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.classic.spi.StackTraceElementProxy;
import ch.qos.logback.core.LayoutBase;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.trace.TraceContext;
import valvadex.logback1_2_8.WeaveConf;
import valvadex.logsink.LineLog;
import valvadex.logsink.fw.LogTracer;
import valvadex.util.HashUtil;

@Weaving
public abstract class PatternLayoutBase<E> extends LayoutBase<E> {

    protected String writeLoopOnConverters(E event) {
        // Rendering happens before any sink work, so sink errors, which are logged and swallowed,
        // cannot change the application's own log output.
        String originResult = (String) OriginMethod.call();
        try {
            if (ConfLogSink.logsink_enabled && WeaveConf.trace_logback_appender_enabled) {
                if (shouldWeaveAppender(weaveAppenderName)) {
                    weaveAppender(event, weaveAppenderName, originResult);
                }
            }
        } catch (Throwable t) {
            Logger.println(WeaveConf.weaving_plugin_title, t);
        }
        return originResult;
    }

    /**
     * Null or empty names are rejected, and the ignore set wins over the trace set. A non-empty
     * trace set acts as an allow-list; otherwise every named appender passes. For example, a name
     * present in both sets returns false.
     */
    private static boolean shouldWeaveAppender(String appenderName) {
        if (appenderName == null || appenderName.length() == 0) {
            return false;
        }
        // Sets are matched by hash, so they must hold HashUtil.hash values rather than names.
        int hash = HashUtil.hash(appenderName);
        if (!WeaveConf._empty_ignore_logback_appender_set && WeaveConf.ignore_logback_appender_set.contains(hash)) {
            return false;
        }
        if (!WeaveConf._empty_trace_logback_appender_set) {
            return WeaveConf.trace_logback_appender_set.contains(hash);
        }
        return true;
    }


    public void weaveAppender(E event, String appenderName, String originResult) {
        // Only classic LoggingEvent instances are sunk, because the fields and ctx below come from
        // that type.
        if (!(event instanceof LoggingEvent)) {
            return;
        }
        LoggingEvent loggingEvent = (LoggingEvent) event;
        String loggerName = loggingEvent.getLoggerName();

        // Ignored loggers are dropped by name hash before any LineLog is built; a null logger name
        // is never ignored.
        if (loggerName != null && !WeaveConf._empty_ignore_logback_logger_name_set && WeaveConf.ignore_logback_logger_name_set.contains(HashUtil.hash(loggerName))) {
            return;
        }

        LineLog lineLog = new LineLog();
        // Fields are gathered in a plain map and merged into lineLog.fields at the end.
        Map<String, String> fields = new HashMap<String, String>();
        lineLog.time = loggingEvent.getTimeStamp();
        if (loggingEvent.getLevel() != null) {
            fields.put("level", loggingEvent.getLevel().levelStr);
        }
        if (loggingEvent.getThreadName() != null) {
            fields.put("threadName", loggingEvent.getThreadName());
        }
        if (loggerName != null) {
            fields.put("loggerName", loggerName);
        }
        StringBuilder sb = new StringBuilder();
        String rawMessage = loggingEvent.getFormattedMessage();
        if (rawMessage != null) {
            int orgContentLength = rawMessage.length();
            String formattedMessage;
            // For example, with a limit of 100 a 250-character message keeps 100 characters plus
            // the " ...(truncated)" marker and records 250 as the original length.
            if (ConfLogSink.logsink_limit_content_enabled && orgContentLength > WeaveConf.trace_logback_limit_content_length) {
                formattedMessage = rawMessage.substring(0, WeaveConf.trace_logback_limit_content_length) + " ...(truncated)";
                lineLog.truncated = true;
                lineLog.orgContentLength = orgContentLength;
            } else {
                formattedMessage = rawMessage;
            }
            // An empty message adds no line, not even a newline.
            if (formattedMessage.length() > 0) {
                sb.append(formattedMessage).append("\n");
            }
        }
        IThrowableProxy iThrowableProxy = loggingEvent.getThrowableProxy();
        if (iThrowableProxy != null) {
            fields.put("exception", iThrowableProxy.getClassName());
            sb.append(iThrowableProxy.getClassName()).append(": ").append(iThrowableProxy.getMessage()).append("\n");
            StackTraceElementProxy[] stackTraceElementProxies = iThrowableProxy.getStackTraceElementProxyArray();
            // A depth of 5 with 30 frames appends 5 tab-indented lines; a depth of 0 or less
            // appends no frames.
            if (WeaveConf.trace_logback_stack_depth > 0) {
                int len = Math.min(WeaveConf.trace_logback_stack_depth, stackTraceElementProxies.length);
                for (int i = 0; i < len; i++) {
                    sb.append("\t").append(stackTraceElementProxies[i]);
                    sb.append("\n");
                }
            }
        }
        // When original output is enabled, the non-empty rendered pattern text replaces everything
        // built above, under the same truncation rule.
        if (WeaveConf.trace_logback_original_enabled && originResult != null && originResult.length() > 0) {
            sb.setLength(0);
            int orgLen = originResult.length();
            if (ConfLogSink.logsink_limit_content_enabled && orgLen > WeaveConf.trace_logback_limit_content_length) {
                sb.append(originResult, 0, WeaveConf.trace_logback_limit_content_length)
                        .append(" ...(truncated)");
                lineLog.truncated = true;
                lineLog.orgContentLength = orgLen;
            } else {
                sb.append(originResult);
            }
        }
        lineLog.content = sb.toString();
        // The category is resolved from the appender name, and the name is also kept as the
        // "appender" field.
        lineLog.category = WeaveConf.resolveCategory(appenderName);
        fields.put("appender", appenderName);
        lineLog.fields.putStringMapAll(fields);
        // Uses the context captured when the event was constructed, not the current thread's
        // context.
        addTraceTag(lineLog, loggingEvent.ctx);
        LogTracer.send(lineLog);
    }


    private static void addTraceTag(LineLog lineLog, TraceContext ctx){
        if (lineLog == null || ctx == null) return;

        // A zero txid or mtid means unset and is omitted.
        if (ConfLogSink.logsink_trace_txid_enabled && ctx.txid != 0) {
            lineLog.fields.put("@txid", ctx.txid);
        }
        if (ConfLogSink.logsink_trace_mtid_enabled && ctx.mtid != 0) {
            lineLog.fields.put("@mtid", ctx.mtid);
        }
        if (ConfLogSink.logsink_trace_custid_enabled && ctx.custid != null && ctx.custid.length() > 0) {
            lineLog.fields.put("@custid", ctx.custid);

        }
        // Login and http host need the general trace switch as well as their own flags.
        if(ConfLogSink.logsink_trace_enabled){
            if (ConfLogSink.logsink_trace_login_enabled && ctx.login != null) {
                lineLog.fields.put("@login", ctx.login);
            }
            if(ConfLogSink.logsink_trace_httphost_enabled && ctx.http_host != null){
                lineLog.fields.put("httphost", ctx.http_host);
            }
        }
    }
}
