// Stand-in for the agent's context binding: start and end bind and unbind a context for the current thread.
package valvadex.agent.trace;

public class TraceContextManager {
    private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();

    public static TraceContext getLocalContext() {
        return local.get();
    }

    public static TraceContext start() {
        TraceContext ctx = new TraceContext();
        local.set(ctx);
        return ctx;
    }

    public static void end() {
        local.remove();
    }
}
