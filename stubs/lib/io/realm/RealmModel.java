// Stand-in for io.realm.RealmModel (Realm's JNI core cannot load on a JVM): marks a stored model class.
package io.realm;

public interface RealmModel {
}
