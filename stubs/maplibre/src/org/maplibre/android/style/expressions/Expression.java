/*
 * Stand-in for MapLibre Android (its native renderer does not load here): an expression is an
 * operator and its arguments. evaluate works out the operators that filters and matches use
 * (get, literal, zoom, eq, neq, lt, gte, all, any, coalesce, toNumber, toColor, match, product)
 * against one feature at one zoom, as the stand-in map does for queryRenderedFeatures; other
 * operators (interpolate) only style the drawing and evaluate to null.
 */
package org.maplibre.android.style.expressions;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import org.maplibre.geojson.Feature;

public class Expression {
    private final String operator;
    private final Object[] arguments;

    private Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression get(String key) {
        return new Expression("get", key);
    }

    public static Expression literal(Number value) {
        return new Expression("literal", value);
    }

    public static Expression literal(String value) {
        return new Expression("literal", value);
    }

    public static Expression literal(Object value) {
        return new Expression("literal", value);
    }

    public static Expression zoom() {
        return new Expression("zoom");
    }

    public static Expression eq(Expression a, Expression b) {
        return new Expression("==", a, b);
    }

    public static Expression eq(Expression a, Number b) {
        return eq(a, literal(b));
    }

    public static Expression neq(Expression a, Expression b) {
        return new Expression("!=", a, b);
    }

    public static Expression lt(Expression a, Expression b) {
        return new Expression("<", a, b);
    }

    public static Expression gte(Expression a, Expression b) {
        return new Expression(">=", a, b);
    }

    public static Expression all(Expression... input) {
        return new Expression("all", (Object[]) input);
    }

    public static Expression any(Expression... input) {
        return new Expression("any", (Object[]) input);
    }

    public static Expression coalesce(Expression... input) {
        return new Expression("coalesce", (Object[]) input);
    }

    public static Expression toNumber(Expression input) {
        return new Expression("to-number", input);
    }

    public static Expression toColor(Expression input) {
        return new Expression("to-color", input);
    }

    /** Input first, then label/output pairs, then the fallback. */
    public static Expression match(Expression... input) {
        return new Expression("match", (Object[]) input);
    }

    public static Expression product(Expression... input) {
        return new Expression("*", (Object[]) input);
    }

    public static Interpolator linear() {
        return new Interpolator("linear");
    }

    public static Interpolator exponential(Number base) {
        return new Interpolator("exponential", literal(base));
    }

    public static Stop stop(Object input, Object output) {
        return new Stop(input, output);
    }

    public static Expression interpolate(Interpolator interpolation, Expression number, Expression... stops) {
        List<Object> args = new ArrayList<>(Arrays.asList(interpolation, number));
        args.addAll(Arrays.asList(stops));
        return new Expression("interpolate", args.toArray());
    }

    public static Expression interpolate(Interpolator interpolation, Expression number, Stop... stops) {
        List<Object> args = new ArrayList<>(Arrays.asList(interpolation, number));
        for (Stop s : stops) args.addAll(Arrays.asList(literal(s.input), literal(s.output)));
        return new Expression("interpolate", args.toArray());
    }

    /** The value of this expression for the feature at the zoom. */
    public Object evaluate(Feature feature, double zoom) {
        switch (operator) {
            case "get":
                return value(feature.getProperty((String) arguments[0]));
            case "literal":
                return arguments[0];
            case "zoom":
                return zoom;
            case "==":
                return same(arg(0, feature, zoom), arg(1, feature, zoom));
            case "!=":
                return !same(arg(0, feature, zoom), arg(1, feature, zoom));
            case "<":
            case ">=": {
                Object a = arg(0, feature, zoom);
                Object b = arg(1, feature, zoom);
                // Two strings give false here, whereas MapLibre orders two strings and raises an
                // error on mixed types.
                if (!(a instanceof Number && b instanceof Number)) return false;
                boolean less = ((Number) a).doubleValue() < ((Number) b).doubleValue();
                return operator.equals("<") == less;
            }
            case "all":
            case "any":
                for (int i = 0; i < arguments.length; i++) {
                    boolean truth = Boolean.TRUE.equals(arg(i, feature, zoom));
                    if (truth == operator.equals("any")) return truth;
                }
                return operator.equals("all");
            case "coalesce":
                for (int i = 0; i < arguments.length; i++) {
                    Object v = arg(i, feature, zoom);
                    if (v != null) return v;
                }
                return null;
            case "to-number": {
                Object v = arg(0, feature, zoom);
                if (v == null) return 0.0;
                if (v instanceof Boolean) return (Boolean) v ? 1.0 : 0.0;
                if (v instanceof Number) return v;
                try {
                    return Double.parseDouble(v.toString());
                } catch (NumberFormatException e) {
                    // An unparseable string gives null here; MapLibre's to-number tries each
                    // further argument and raises an error when none converts.
                    return null;
                }
            }
            case "to-color":
                // Passes the value through, while MapLibre parses it into a colour and raises an
                // error on a string that is not one.
                return arg(0, feature, zoom);
            case "match": {
                Object input = arg(0, feature, zoom);
                for (int i = 1; i + 1 < arguments.length; i += 2) {
                    // Each label is compared as one value, whereas MapLibre also accepts an array
                    // of values as a single label.
                    if (same(input, arg(i, feature, zoom))) return arg(i + 1, feature, zoom);
                }
                return arg(arguments.length - 1, feature, zoom);
            }
            case "*": {
                double p = 1;
                for (int i = 0; i < arguments.length; i++) {
                    Object v = arg(i, feature, zoom);
                    if (!(v instanceof Number)) return null;
                    p *= ((Number) v).doubleValue();
                }
                return p;
            }
            default:
                // Any other operator, interpolate included, gives null here, while MapLibre
                // evaluates it, interpolating between the stops.
                return null;
        }
    }

    private Object arg(int i, Feature feature, double zoom) {
        return ((Expression) arguments[i]).evaluate(feature, zoom);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        return Objects.equals(a, b);
    }

    private static Object value(JsonElement e) {
        // An object or array property gives null here, while MapLibre's get returns it as is.
        if (e == null || !e.isJsonPrimitive()) return null;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isNumber()) return p.getAsDouble();
        if (p.isBoolean()) return p.getAsBoolean();
        return p.getAsString();
    }

    public static class Interpolator extends Expression {
        Interpolator(String type, Expression... arguments) {
            super(type, (Object[]) arguments);
        }
    }

    public static class Stop {
        private final Object input;
        private final Object output;

        Stop(Object input, Object output) {
            this.input = input;
            this.output = output;
        }
    }
}
