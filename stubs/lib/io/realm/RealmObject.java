// Stand-in for io.realm.RealmObject (Realm's JNI core cannot load on a JVM): models extend it; the store keeps the objects themselves.
package io.realm;

public abstract class RealmObject implements RealmModel {
}
