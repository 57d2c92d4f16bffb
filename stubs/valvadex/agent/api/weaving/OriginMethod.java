// Stand-in for the agent's API: a marker in a weave method that the weaver replaces with a call of the original method.
package valvadex.agent.api.weaving;

public class OriginMethod {
    public static Object call() {
        throw new IllegalStateException("OriginMethod.call() runs only in a woven method");
    }
}
