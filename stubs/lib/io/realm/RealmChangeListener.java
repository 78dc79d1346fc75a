// Stand-in for io.realm.RealmChangeListener (Realm's JNI core cannot load on a JVM).
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
