/*
 * Captures the calling thread's local trace context into every logging event at construction, so a
 * later layout step can tag sunk log lines with transaction ids. The abstract getters supply that
 * step with the event's level, logger name, thread, message, timestamp and throwable.
 */
package ch.qos.logback.classic.spi;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
public abstract class LoggingEvent {

    /**
     * Stays null when the lookup throws; addTraceTag then adds no trace fields.
     */
    public TraceContext ctx;


    public LoggingEvent(){
        try {
            // Failures are swallowed so that building a log event never fails because of tracing.
            ctx= TraceContextManager.getLocalContext();
        } catch (Throwable e) {

        }
    }

    public LoggingEvent(String fqcn, Logger logger, Level level, String message, Throwable throwable, Object[] argArray){
        try {
            ctx= TraceContextManager.getLocalContext();
        } catch (Throwable e) {

        }
    }


    public abstract Level getLevel();

    public abstract String getLoggerName();
    public abstract String getThreadName();

    public abstract IThrowableProxy getThrowableProxy();

    public abstract String getMessage();

    public abstract long getTimeStamp();

    public abstract String getFormattedMessage();

}
