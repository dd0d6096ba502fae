// Stand-in for PermissionsDispatcher's @RuntimePermissions: marks a class whose permission-gated methods
// a dispatcher calls (here the dispatcher is written by hand; no annotation processor runs).
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface RuntimePermissions {
}
