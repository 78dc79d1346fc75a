// Stand-in for io.realm.Sort (Realm's JNI core cannot load on a JVM).
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
