// Stand-in for io.realm.Realm (Realm's JNI core cannot load on a JVM): one in-memory store shared by all threads.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    /** Guards the store, the open transaction and the live results; held for a whole transaction. */
    static final Object LOCK = new Object();
    /** Results with listeners, created on a Looper thread, refreshed after each commit that touches their class. */
    static final Set<RealmResults<?>> live = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Map<Class<?>, LinkedHashMap<Object, Object>> store = new HashMap<>();
    /** Copies of the tables the open transaction touched; they replace the stored ones on commit. */
    private static Map<Class<?>, LinkedHashMap<Object, Object>> tx;
    private static final Realm INSTANCE = new Realm();

    private Realm() {}

    /** Starts with an empty store, as a fresh process does. */
    public static void init(Context context) {
        synchronized (LOCK) {
            store.clear();
            live.clear();
        }
    }

    public static Realm getDefaultInstance() {
        return INSTANCE;
    }

    /** Runs t as one transaction: other threads wait; on a throw nothing is committed. */
    public void executeTransaction(Transaction t) {
        synchronized (LOCK) {
            if (tx != null) throw new IllegalStateException("Already in a transaction");
            tx = new HashMap<>();
            try {
                t.execute(this);
                store.putAll(tx);
                for (RealmResults<?> r : live) if (tx.containsKey(r.query.cls)) r.refreshLater();
            } finally {
                tx = null;
            }
        }
    }

    /** In a transaction, the class counts as touched: the objects found may be edited in place. */
    public <E> RealmQuery<E> where(Class<E> cls) {
        synchronized (LOCK) {
            if (tx != null) table(cls);
        }
        return new RealmQuery<>(cls);
    }

    public <E> E createObject(Class<E> cls, Object primaryKeyValue) {
        synchronized (LOCK) {
            LinkedHashMap<Object, Object> t = writable(cls);
            try {
                Constructor<E> c = cls.getDeclaredConstructor();
                c.setAccessible(true);
                E e = c.newInstance();
                Field pk = primaryKey(cls);
                pk.set(e, primaryKeyValue);
                Object key = pk.get(e);
                if (t.containsKey(key)) throw new IllegalArgumentException("Primary key value already exists: " + key);
                t.put(key, e);
                return e;
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /** Stores o, replacing the object with the same primary key. */
    public <E> E copyToRealmOrUpdate(E o) {
        synchronized (LOCK) {
            try {
                writable(o.getClass()).put(primaryKey(o.getClass()).get(o), o);
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
            return o;
        }
    }

    public void delete(Class<?> cls) {
        synchronized (LOCK) {
            writable(cls).clear();
        }
    }

    @Override
    public void close() {}

    /** The rows of cls the caller may read; the caller holds LOCK. */
    static LinkedHashMap<Object, Object> table(Class<?> cls) {
        LinkedHashMap<Object, Object> stored = store.getOrDefault(cls, new LinkedHashMap<>());
        return tx == null ? stored : tx.computeIfAbsent(cls, c -> new LinkedHashMap<>(stored));
    }

    private static LinkedHashMap<Object, Object> writable(Class<?> cls) {
        if (tx == null) throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
        return table(cls);
    }

    private static Field primaryKey(Class<?> cls) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    f.setAccessible(true);
                    return f;
                }
        throw new IllegalArgumentException(cls.getName() + " has no primary key");
    }
}
