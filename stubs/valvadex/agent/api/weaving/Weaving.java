// Stand-in for the agent's API: marks a plug-in class that the agent's weaver merges into the class of the same name.
package valvadex.agent.api.weaving;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Weaving {
}
