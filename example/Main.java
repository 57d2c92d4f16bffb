/*
 * Binds a TraceContext to the current thread, fills its ids, customer, login and host, logs
 * through SLF4J while it is bound, and unbinds it before the last two calls.
 */
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/** Logs a traced line, an untraced line and an error with an exception. */
public class Main {
    public static void main(String[] args) {
        Logger log = LoggerFactory.getLogger(Main.class);
        TraceContext ctx = TraceContextManager.start();
        ctx.txid = 1001;
        ctx.mtid = 2002;
        ctx.custid = "cust-7";
        ctx.login = "alice";
        ctx.http_host = "shop.example.com";
        try {
            log.info("order {} placed", 42);
        } finally {
            // Sits in finally so the binding is removed even if the logging call throws.
            TraceContextManager.end();
        }
        log.info("outside any transaction");
        log.error("payment failed", new IllegalStateException("card declined"));
    }
}
