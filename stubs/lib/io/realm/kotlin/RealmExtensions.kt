// Stand-in for Realm Java's io.realm.kotlin extensions (Realm's JNI core cannot load on a JVM).
package io.realm.kotlin

import io.realm.Realm
import io.realm.RealmModel

inline fun <reified T : RealmModel> Realm.createObject(primaryKeyValue: Any?): T = createObject(T::class.java, primaryKeyValue)
