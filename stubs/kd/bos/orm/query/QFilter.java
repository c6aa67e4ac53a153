/*
 * Stand-in for the platform: a query condition, tested in memory against a record. and chains
 * in place. A path through an entry matches where any row matches.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Metadata;

public class QFilter implements Serializable {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public static boolean matches(QFilter[] filters, DynamicObject obj) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(DynamicObject obj) {
        return testSelf(obj) && nests.stream().allMatch(nest -> nest.test(obj));
    }

    private boolean testSelf(DynamicObject obj) {
        List<Object> found = new ArrayList<>();
        collect(obj, property, found);
        for (Object v : found) {
            if (compare(v)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Object obj, String path, List<Object> out) {
        if (obj instanceof Collection) {
            for (Object row : (Collection<?>) obj) {
                collect(row, path, out);
            }
            return;
        }
        if (!(obj instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject o = (DynamicObject) obj;
        int dot = path.indexOf('.');
        if (dot < 0) {
            Metadata.Field field = o.getDataEntityType().field(path);
            out.add(o.get(field != null && field.isRef() ? path + "_id" : path));
        } else {
            collect(o.get(path.substring(0, dot)), path.substring(dot + 1), out);
        }
    }

    private boolean compare(Object actual) {
        Object a = norm(actual);
        switch (cp) {
            case "=":
                return same(a, norm(value));
            case "!=":
                return !same(a, norm(value));
            case "in":
                return values().stream().anyMatch(v -> same(a, norm(v)));
            case "not in":
                return values().stream().noneMatch(v -> same(a, norm(v)));
            case "is not null":
                return a != null && !"".equals(a);
            default:
                // Only =, !=, in, not in and is not null are handled in this stub, and any other
                // operator throws; the platform's QFilter also accepts comparisons such as >, <
                // and like.
                throw new IllegalArgumentException("compare type not supported: " + cp);
        }
    }

    private List<Object> values() {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof String || a instanceof String && b instanceof BigDecimal) {
            String s = (a instanceof String ? a : b).toString().trim();
            BigDecimal n = (BigDecimal) (a instanceof BigDecimal ? a : b);
            if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
                return n.signum() == ("true".equalsIgnoreCase(s) ? 1 : 0);
            }
            return s.matches("-?\\d+(\\.\\d+)?") && new BigDecimal(s).compareTo(n) == 0;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
