package ch.qos.logback.core;

import valvadex.agent.api.weaving.Weaving;

@Weaving
public abstract class LayoutBase<E> {

    /**
     * Set by LayoutWrappingEncoder.encode and read by PatternLayoutBase.writeLoopOnConverters.
     */
    public String weaveAppenderName;

    public boolean isConsoleAppender;
}
