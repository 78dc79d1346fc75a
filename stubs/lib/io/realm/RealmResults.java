// Stand-in for io.realm.RealmResults (Realm's JNI core cannot load on a JVM): a query's rows, re-run after commits on its Looper.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E> extends AbstractList<E> {

    final RealmQuery<E> query;
    private volatile List<E> rows;
    /** Null when made on a thread without a Looper: such results keep the rows they were found with. */
    private final Handler handler;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();

    RealmResults(RealmQuery<E> query, List<E> rows) {
        this.query = query;
        this.rows = rows;
        Looper looper = Looper.myLooper();
        handler = looper == null ? null : new Handler(looper);
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
        if (handler != null) synchronized (Realm.LOCK) {
            Realm.live.add(this);
        }
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        synchronized (Realm.LOCK) {
            Realm.live.remove(this);
        }
    }

    /** Called on commit: re-runs the query on this looper, then tells the listeners. */
    void refreshLater() {
        handler.post(() -> {
            rows = query.run();
            for (RealmChangeListener<RealmResults<E>> l : listeners) l.onChange(this);
        });
    }
}
