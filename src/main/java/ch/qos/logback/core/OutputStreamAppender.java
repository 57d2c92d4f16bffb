/*
 * Before each append, when log sinking and appender tracing are both enabled, stamps the
 * appender's name and console status onto its encoder so that later layout code knows which
 * appender produced the line. The original append then runs through OriginMethod.call().
 */
package ch.qos.logback.core;

import ch.qos.logback.core.encoder.Encoder;
import ch.qos.logback.core.encoder.EncoderBase;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfLogSink;
import valvadex.logback1_2_8.WeaveConf;

@Weaving
public abstract class OutputStreamAppender<E> extends UnsynchronizedAppenderBase<E> {
    protected Encoder<E> encoder;

    protected void subAppend(E event) {
        // Any throwable while stamping is swallowed, so the append itself still runs.
        try {
            if (ConfLogSink.logsink_enabled && WeaveConf.trace_logback_appender_enabled) {
                // Only EncoderBase encoders carry the extra fields; other encoders are left as
                // they are.
                if (this.encoder instanceof EncoderBase) {
                    ((EncoderBase)this.encoder).weaveAppenderName = this.name;
                    if (this instanceof ConsoleAppender) {
                        ((EncoderBase)this.encoder).isConsoleAppender = true;
                    }
                }
            }
        } catch (Throwable e) {

        }
        OriginMethod.call();
    }
}
