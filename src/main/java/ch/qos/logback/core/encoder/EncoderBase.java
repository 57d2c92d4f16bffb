/*
 * Holds the appender name and console flag, set by the appender.
 */
package ch.qos.logback.core.encoder;

import valvadex.agent.api.weaving.Weaving;

@Weaving
public abstract class EncoderBase<E> {

    public String weaveAppenderName;

    public boolean isConsoleAppender;
}
