// Stand-in for io.realm.annotations.Ignore (Realm's JNI core cannot load on a JVM): the in-memory store keeps whole objects, so it needs no action.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
public @interface Ignore {
}
