/*
 * Before encoding, copies the appender name and console flag from this encoder onto its layout,
 * passing them one step further toward the pattern layout. The encoded bytes still come from
 * OriginMethod.call().
 */
package ch.qos.logback.core.encoder;

import ch.qos.logback.core.Layout;
import ch.qos.logback.core.LayoutBase;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfLogSink;
import valvadex.logback1_2_8.WeaveConf;

@Weaving
public class LayoutWrappingEncoder<E> extends EncoderBase<E> {

    protected Layout<E> layout;

    public byte[] encode(E event) {
        try {
            if (ConfLogSink.logsink_enabled && WeaveConf.trace_logback_appender_enabled) {
                // Layouts that are not LayoutBase get no fields.
                if (this.layout instanceof LayoutBase) {
                    ((LayoutBase) layout).weaveAppenderName = weaveAppenderName;
                    ((LayoutBase) layout).isConsoleAppender = isConsoleAppender;
                }
            }
        } catch (Throwable e) {

        }
        return (byte[]) OriginMethod.call();
    }
}
