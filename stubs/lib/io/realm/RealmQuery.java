// Stand-in for io.realm.RealmQuery (Realm's JNI core cannot load on a JVM): filters and sorts the in-memory rows by reflection.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

public class RealmQuery<E> {

    final Class<E> cls;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private Comparator<Object> order;

    RealmQuery(Class<E> cls) {
        this.cls = cls;
    }

    public RealmQuery<E> equalTo(String field, Object value) {
        return test(field, v -> same(v, value));
    }

    public RealmQuery<E> notEqualTo(String field, Object value) {
        return test(field, v -> !same(v, value));
    }

    public RealmQuery<E> lessThanOrEqualTo(String field, Object value) {
        return compare(field, value, c -> c <= 0);
    }

    public RealmQuery<E> greaterThan(String field, Object value) {
        return compare(field, value, c -> c > 0);
    }

    public RealmQuery<E> isNotNull(String field) {
        return test(field, Objects::nonNull);
    }

    public RealmQuery<E> contains(String field, String value) {
        return test(field, v -> v instanceof String && ((String) v).contains(value));
    }

    public RealmQuery<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    /** Nulls go last; a later sort orders the rows an earlier one ranks equal. */
    public RealmQuery<E> sort(String field, Sort sort) {
        Field f = field(field);
        Comparator<Object> c = (a, b) -> {
            Object x = get(f, a), y = get(f, b);
            if (x == null || y == null) return x == y ? 0 : x == null ? 1 : -1;
            return sort == Sort.DESCENDING ? cmp(y, x) : cmp(x, y);
        };
        order = order == null ? c : order.thenComparing(c);
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, run());
    }

    public E findFirst() {
        List<E> rows = run();
        return rows.isEmpty() ? null : rows.get(0);
    }

    List<E> run() {
        List<E> rows = new ArrayList<>();
        // The rows are read under one lock shared by all threads, while real Realm confines a
        // query to the thread of its Realm and throws on access from any other thread.
        synchronized (Realm.LOCK) {
            for (Object o : Realm.table(cls).values())
                if (conditions.stream().allMatch(p -> p.test(o))) rows.add(cls.cast(o));
        }
        if (order != null) rows.sort(order);
        // The list is a snapshot: on a Looper thread, real Realm results update after each commit,
        // but these rows change only when a listener refresh re-runs the query.
        return Collections.unmodifiableList(rows);
    }

    private RealmQuery<E> test(String field, Predicate<Object> p) {
        Field f = field(field);
        conditions.add(o -> p.test(get(f, o)));
        return this;
    }

    /** Null never matches a comparison. */
    private RealmQuery<E> compare(String field, Object value, IntPredicate p) {
        return test(field, v -> v != null && value != null && p.test(cmp(v, value)));
    }

    private Field field(String name) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        throw new IllegalArgumentException("No field " + name + " in " + cls.getName());
    }

    private static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean same(Object a, Object b) {
        return a == null || b == null ? a == b : a instanceof Number && b instanceof Number ? cmp(a, b) == 0 : a.equals(b);
    }

    /** Numbers compare by value whatever their boxed type, so a Long field matches an Integer value. */
    @SuppressWarnings("unchecked")
    private static int cmp(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            Number x = (Number) a, y = (Number) b;
            return a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float
                    ? Double.compare(x.doubleValue(), y.doubleValue())
                    : Long.compare(x.longValue(), y.longValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
