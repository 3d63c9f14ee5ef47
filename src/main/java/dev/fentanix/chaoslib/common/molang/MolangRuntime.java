/*
 * Turns Molang source text into a tree of Node objects and evaluates that tree. compile runs
 * Parser, which tokenizes the whole source and then builds nodes by recursive descent, setting
 * readsState whenever something depends on outside state. The finished tree is wrapped in an
 * Expression and cached. Each evaluation gets a fresh Frame holding the caller's Context, its own
 * temps and any pending return, so nodes hold no evaluation state. Lookup nodes yield null for
 * undefined names, which is what ?? tests; everywhere else null turns into ZERO.
 */
package dev.fentanix.chaoslib.common.molang;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.jetbrains.annotations.Nullable;

/**
 * Parses and evaluates Bedrock Molang: numbers, {@code 'strings'}, {@code true}/{@code false}, the operators
 * {@code ! - * / + - < <= > >= == != && || ?? ?:}, {@code { }} blocks, {@code ;}-separated statements with
 * assignment and {@code return}, member access ({@code query.position.x}) and the {@code query.}, {@code variable.},
 * {@code temp.}, {@code context.} and {@code math.} namespaces (and their aliases {@code q. v. t. c.}).
 *
 * <p>Reading rules: an unknown query (one no provider answers), an unset variable, temp or context value and a missing
 * member all read as 0, and are exactly the cases in which {@code a ?? b} picks {@code b}. Division and {@code math.mod}
 * by zero give 0. Angles of {@code math.*} are in degrees. Names are case-insensitive: they are lower-cased when
 * compiled, so object members and variable keys must be lower-case. An expression with a {@code ;} is a program whose
 * value is its {@code return}, or 0 without one; an expression without one is its own value.
 *
 * <p>{@link #compile} caches the compiled expressions by source text. An {@link Expression} is immutable and may be
 * evaluated from several threads at once, each with its own {@link Context}.
 */
public final class MolangRuntime {
    /**
     * Keyed by exact source text, so sources that differ only in spacing or letter case are
     * compiled and stored separately; nothing here removes entries.
     */
    private static final Map<String, Expression> CACHE = new ConcurrentHashMap<>();

    private MolangRuntime() {
    }

    /** Compiles {@code source}, or returns its cached compilation; throws {@link MolangException} on a syntax error. */
    public static Expression compile(String source) {
        Expression cached = CACHE.get(source);
        if (cached != null) {
            return cached;
        }
        Parser parser = new Parser(source);
        // The constant flag is the negation of readsState, read only after program() has consumed
        // the whole source.
        Expression compiled = new Expression(parser.program(), !parser.readsState);
        // Two threads may both miss and both compile; putIfAbsent keeps the first stored
        // compilation and the other caller returns it, so each source maps to one shared instance.
        cached = CACHE.putIfAbsent(source, compiled);
        return cached != null ? cached : compiled;
    }

    /** A syntax error, or an unknown {@code math.} function or wrong argument count. */
    public static final class MolangException extends RuntimeException {
        public MolangException(String message) {
            super(message);
        }
    }

    /** An immutable Molang value: a number (booleans are 1 and 0), a string or an object of named members. */
    public static final class MolangValue {
        public static final MolangValue ZERO = new MolangValue(0, null, null);
        /**
         * FALSE is the very same object as ZERO, and number() hands out ZERO and TRUE for 0 and 1,
         * so booleans are ordinary numbers.
         */
        public static final MolangValue FALSE = ZERO;
        public static final MolangValue TRUE = new MolangValue(1, null, null);

        private final double number;
        private final @Nullable String string;
        private final @Nullable Map<String, MolangValue> members;

        private MolangValue(double number, @Nullable String string, @Nullable Map<String, MolangValue> members) {
            this.number = number;
            this.string = string;
            this.members = members;
        }

        public static MolangValue number(double value) {
            // Example: number(1.0) returns TRUE and number(-0.0) returns ZERO, since -0.0 == 0 is
            // true in Java.
            return value == 0 ? ZERO : value == 1 ? TRUE : new MolangValue(value, null, null);
        }

        public static MolangValue string(String value) {
            // A string's number slot is 0, so arithmetic on a string reads 0.
            return new MolangValue(0, Objects.requireNonNull(value), null);
        }

        /** An object whose members are read by lower-case name. */
        public static MolangValue object(Map<String, MolangValue> members) {
            // Map.copyOf makes an unmodifiable copy and throws on null keys or values, so later
            // changes to the caller's map don't reach this value.
            return new MolangValue(0, null, Map.copyOf(members));
        }

        /** The number; strings and objects read as 0. */
        public double asNumber() {
            return number;
        }

        public boolean asBoolean() {
            return number != 0;
        }

        /** A string's text, a number in plain form ({@code 3}, {@code 0.25}); an object gives the empty string. */
        public String asString() {
            if (string != null) {
                return string;
            }
            if (members != null) {
                return "";
            }
            // Example: 3.0 prints as 3 and 0.250 as 0.25. NaN and the infinities have no
            // BigDecimal form, so they fall back to Double.toString.
            return Double.isFinite(number)
                    ? BigDecimal.valueOf(number).stripTrailingZeros().toPlainString() : Double.toString(number);
        }

        /** The member {@code name} of an object, or null when absent or this is no object. */
        public @Nullable MolangValue member(String name) {
            return members == null ? null : members.get(name);
        }

        @Override
        public boolean equals(Object o) {
            // Double.compare makes NaN equal NaN and 0.0 differ from -0.0. A number and a string
            // both hold 0 in number, so only the string field separates 0 from '0'.
            return o instanceof MolangValue v && Double.compare(number, v.number) == 0 && Objects.equals(string, v.string)
                    && Objects.equals(members, v.members);
        }

        @Override
        public int hashCode() {
            return Objects.hash(number, string, members);
        }

        @Override
        public String toString() {
            // Strings are quoted, which keeps 'abc' apart from a number in logs.
            return members != null ? members.toString() : string != null ? "'" + string + "'" : asString();
        }
    }

    /**
     * What an evaluation reads: the query providers (asked in order), the caller-owned {@code variable.*} store (keys
     * are the lower-case names after the prefix; assignments write into it) and the {@code context.*} values.
     * Not thread-safe: it writes into the caller's map.
     */
    public static final class Context {
        private final List<? extends MolangQueryProvider> queryProviders;
        private final Map<String, MolangValue> variables;
        /**
         * Empty from the public constructor, so context.* reads give null (then 0) until
         * withContextValues supplies a map.
         */
        private final Map<String, MolangValue> contextValues;

        public Context(List<? extends MolangQueryProvider> queryProviders, Map<String, MolangValue> variables) {
            this(queryProviders, variables, Map.of());
        }

        private Context(List<? extends MolangQueryProvider> queryProviders, Map<String, MolangValue> variables,
                Map<String, MolangValue> contextValues) {
            this.queryProviders = queryProviders;
            this.variables = variables;
            this.contextValues = contextValues;
        }

        /** This context with {@code context.*} read from {@code values} (lower-case keys). */
        public Context withContextValues(Map<String, MolangValue> values) {
            // The new context shares the same providers and the same variables map, so assignments
            // made through either one land in a single map.
            return new Context(queryProviders, variables, values);
        }
    }

    /** A compiled expression. */
    public static final class Expression {
        private final Node root;
        private final boolean constant;

        private Expression(Node root, boolean constant) {
            this.root = root;
            this.constant = constant;
        }

        public MolangValue evaluate(Context context) {
            // A fresh Frame per call means temps and a pending return never carry over from one
            // evaluation to the next.
            return root.eval(new Frame(context));
        }

        public double evaluateNumber(Context context) {
            // Lets number-producing nodes skip building a MolangValue for the final result.
            return root.num(new Frame(context));
        }

        /** True when the expression reads no query, variable, temp, context value or random number (nor assigns). */
        public boolean isConstant() {
            return constant;
        }
    }

    /** The state of one evaluation: its context, its {@code temp.*} values and a pending {@code return}. */
    private static final class Frame {
        final Context context;
        /**
         * Created on the first temp.* assignment; reads before that find null and so read as 0.
         */
        @Nullable Map<String, MolangValue> temps;
        /**
         * Set by Return and never cleared. Each enclosing Sequence checks it after every
         * statement, so a return inside a nested block or branch ends the whole program.
         */
        @Nullable MolangValue returned;

        Frame(Context context) {
            this.context = context;
        }
    }

    /**
     * eval, num and lookup are three views of one value; subclasses override whichever is
     * cheapest, and the defaults derive the others.
     */
    private abstract static class Node {
        abstract MolangValue eval(Frame f);

        double num(Frame f) {
            return eval(f).asNumber();
        }

        /** The value, or null when this names something undefined (the left side of {@code ??}). */
        @Nullable MolangValue lookup(Frame f) {
            // Most nodes are always defined, so by default lookup is eval and never null.
            return eval(f);
        }
    }

    /** A node that may be undefined; reads as 0 then. */
    private abstract static class Lookup extends Node {
        @Override
        abstract @Nullable MolangValue lookup(Frame f);

        @Override
        MolangValue eval(Frame f) {
            // Undefined collapses to ZERO here, so only ?? ever sees the null.
            MolangValue value = lookup(f);
            return value != null ? value : MolangValue.ZERO;
        }
    }

    /** A node whose value is a number. */
    private abstract static class NumberNode extends Node {
        @Override
        MolangValue eval(Frame f) {
            // number() maps the double back to a value, reusing ZERO and TRUE for 0 and 1.
            return MolangValue.number(num(f));
        }

        @Override
        abstract double num(Frame f);
    }

    private static final class Constant extends Node {
        final MolangValue value;
        final double number;

        Constant(MolangValue value) {
            this.value = value;
            // The number is unpacked once when the node is built, so num on a constant does no
            // work.
            this.number = value.asNumber();
        }

        @Override
        MolangValue eval(Frame f) {
            return value;
        }

        @Override
        double num(Frame f) {
            return number;
        }
    }

    private static final class Unary extends NumberNode {
        final boolean negate;
        final Node operand;

        Unary(boolean negate, Node operand) {
            this.negate = negate;
            this.operand = operand;
        }

        @Override
        double num(Frame f) {
            double value = operand.num(f);
            // ! gives 1 only for exactly 0: !3 is 0, !0 is 1, and !'abc' is 1 since a string reads
            // 0. NaN is not 0, so !NaN is 0.
            return negate ? -value : value == 0 ? 1 : 0;
        }
    }

    /** A binary operator, coded by its first character; {@code <=} is {@code l} and {@code >=} is {@code g}. */
    private static final class Binary extends NumberNode {
        final char op;
        final Node left;
        final Node right;

        Binary(String op, Node left, Node right) {
            // Example: '&&' becomes '&', '??' becomes '?', '==' becomes '=' and '!=' becomes '!'.
            // Only < and > share a first character with another operator, which is why <= and >=
            // get their own codes.
            this.op = op.equals("<=") ? 'l' : op.equals(">=") ? 'g' : op.charAt(0);
            this.left = left;
            this.right = right;
        }

        @Override
        MolangValue eval(Frame f) {
            // ?? returns the chosen value as it is, string or object included; every other
            // operator yields a number.
            return op == '?' ? Objects.requireNonNullElse(lookup(f), MolangValue.ZERO) : super.eval(f);
        }

        @Override
        @Nullable MolangValue lookup(Frame f) {
            if (op != '?') {
                return eval(f);
            }
            // The left side is looked up, not evaluated, so an undefined left gives null and the
            // right is tried. Example: v.a ?? v.b ?? 5 parses as (v.a ?? v.b) ?? 5 and gives 5
            // when both are unset. A variable holding 0 is defined, so v.x = 0; return v.x ?? 5
            // gives 0.
            MolangValue value = left.lookup(f);
            return value != null ? value : right.lookup(f);
        }

        @Override
        double num(Frame f) {
            return switch (op) {
                case '*' -> left.num(f) * right.num(f);
                case '/' -> {
                    double a = left.num(f);
                    double b = right.num(f);
                    // Both sides are evaluated before the zero check, so a random call in either
                    // operand is still drawn.
                    yield b == 0 ? 0 : a / b;
                }
                case '+' -> left.num(f) + right.num(f);
                case '-' -> left.num(f) - right.num(f);
                case '<' -> bool(left.num(f) < right.num(f));
                case 'l' -> bool(left.num(f) <= right.num(f));
                case '>' -> bool(left.num(f) > right.num(f));
                case 'g' -> bool(left.num(f) >= right.num(f));
                // Whole values are compared: 'a' == 'a' is 1 and 1 == 1.0 is 1, but a string never
                // equals a number, not even 0, because the string fields differ.
                case '=' -> bool(left.eval(f).equals(right.eval(f)));
                case '!' -> bool(!left.eval(f).equals(right.eval(f)));
                // Java's && and || skip the right side when the left already decides; each side is
                // reduced to a number, so a string counts as false.
                case '&' -> bool(left.num(f) != 0 && right.num(f) != 0);
                case '|' -> bool(left.num(f) != 0 || right.num(f) != 0);
                default -> eval(f).asNumber(); // ??
            };
        }

        private static double bool(boolean value) {
            return value ? 1 : 0;
        }
    }

    /** {@code c ? a : b}, or {@code c ? a} (0 when false). */
    private static final class Conditional extends Node {
        final Node condition;
        final Node then;
        final @Nullable Node otherwise;

        Conditional(Node condition, Node then, @Nullable Node otherwise) {
            this.condition = condition;
            this.then = then;
            this.otherwise = otherwise;
        }

        @Override
        MolangValue eval(Frame f) {
            // Only the chosen branch is evaluated. Example: 2 ? 5 : 7 gives 5, and 0 ? 5 gives 0.
            return condition.num(f) != 0 ? then.eval(f) : otherwise != null ? otherwise.eval(f) : MolangValue.ZERO;
        }

        @Override
        double num(Frame f) {
            return condition.num(f) != 0 ? then.num(f) : otherwise != null ? otherwise.num(f) : 0;
        }
    }

    private enum Scope { VARIABLE, TEMP, CONTEXT }

    private static final class Variable extends Lookup {
        final Scope scope;
        final String name;

        Variable(Scope scope, String name) {
            this.scope = scope;
            this.name = name;
        }

        @Override
        @Nullable MolangValue lookup(Frame f) {
            return switch (scope) {
                // Keys arrive lower-cased by the tokenizer, so a caller's entries must use
                // lower-case keys to be found.
                case VARIABLE -> f.context.variables.get(name);
                case TEMP -> f.temps == null ? null : f.temps.get(name);
                case CONTEXT -> f.context.contextValues.get(name);
            };
        }
    }

    private static final class Assign extends Node {
        final Variable target;
        final Node value;

        Assign(Variable target, Node value) {
            this.target = target;
            this.value = value;
        }

        @Override
        MolangValue eval(Frame f) {
            // The value is computed before it is stored, so with v.x unset, v.x = v.x + 1 reads 0
            // and stores 1. The parser rejects context.* targets, so anything that is not VARIABLE
            // goes to temps.
            MolangValue result = value.eval(f);
            if (target.scope == Scope.VARIABLE) {
                f.context.variables.put(target.name, result);
            } else {
                if (f.temps == null) {
                    f.temps = new HashMap<>();
                }
                f.temps.put(target.name, result);
            }
            // The assigned value is also the statement's own value.
            return result;
        }
    }

    /** {@code query.name}, or {@code query.name(args)} when {@code args} is non-null. */
    private static final class Query extends Lookup {
        final String path;
        final Node @Nullable [] args;

        Query(String path, Node @Nullable [] args) {
            this.path = path;
            this.args = args;
        }

        @Override
        @Nullable MolangValue lookup(Frame f) {
            // Each argument is evaluated once, then the providers' callQuery methods are asked in
            // order and the first non-null answer wins.
            if (args != null) {
                List<MolangValue> values = new ArrayList<>(args.length);
                for (Node arg : args) {
                    values.add(arg.eval(f));
                }
                for (MolangQueryProvider provider : f.context.queryProviders) {
                    MolangValue value = provider.callQuery(path, values);
                    if (value != null) {
                        return value;
                    }
                }
                // A call with arguments that no provider answers is undefined, so query.foo(1) ??
                // 7 gives 7; an empty call falls through to getQueryValue.
                if (args.length > 0) {
                    return null;
                }
            }
            // an empty call, query.name(), is also a plain read
            for (MolangQueryProvider provider : f.context.queryProviders) {
                MolangValue value = provider.getQueryValue(path);
                if (value != null) {
                    return value;
                }
            }
            return null;
        }
    }

    private static final class Member extends Lookup {
        final Node target;
        final String name;

        Member(Node target, String name) {
            this.target = target;
            this.name = name;
        }

        @Override
        @Nullable MolangValue lookup(Frame f) {
            // The target is looked up, not evaluated, so an undefined target leaves the whole
            // chain undefined for ??. A defined value that is no object yields null from member.
            // Example: q.missing.x is null.
            MolangValue value = target.lookup(f);
            return value == null ? null : value.member(name);
        }
    }

    /** Statements run in order until a {@code return}; the value is the returned one, else 0. */
    private static final class Sequence extends Node {
        final Node[] statements;

        Sequence(Node[] statements) {
            this.statements = statements;
        }

        @Override
        MolangValue eval(Frame f) {
            for (Node statement : statements) {
                statement.eval(f);
                // Nested blocks and conditional branches set f.returned as well, so this check
                // also stops every outer Sequence.
                if (f.returned != null) {
                    return f.returned;
                }
            }
            // A program with ; but no return reads 0 even if its last statement had a value: v.a =
            // 3; v.a gives 0.
            return MolangValue.ZERO;
        }
    }

    private static final class Return extends Node {
        final Node value;

        Return(Node value) {
            this.value = value;
        }

        @Override
        MolangValue eval(Frame f) {
            // The returned value also becomes this node's value, so a return used inside an
            // expression still yields a number there.
            f.returned = value.eval(f);
            return f.returned;
        }
    }

    private enum MathFunction {
        ABS(1), ACOS(1), ASIN(1), ATAN(1), ATAN2(2), CEIL(1), CLAMP(3), COS(1), DIE_ROLL(3), DIE_ROLL_INTEGER(3), EXP(1),
        FLOOR(1), HERMITE_BLEND(1), LERP(3), LERPROTATE(3), LN(1), MAX(2), MIN(2), MIN_ANGLE(1), MOD(2), PI(0), POW(2),
        RANDOM(2), RANDOM_INTEGER(2), ROUND(1), SIN(1), SQRT(1), TRUNC(1), SIGN(1), COPY_SIGN(2), INVERSE_LERP(3);

        /**
         * Checked when the call is parsed, so a wrong argument count never reaches evaluation.
         */
        final int arity;

        MathFunction(int arity) {
            this.arity = arity;
        }

        boolean isRandom() {
            // These four make an expression non-constant, since each evaluation may draw a
            // different number.
            return this == RANDOM || this == RANDOM_INTEGER || this == DIE_ROLL || this == DIE_ROLL_INTEGER;
        }
    }

    private static final class MathCall extends NumberNode {
        final MathFunction function;
        final Node[] args;

        MathCall(MathFunction function, Node[] args) {
            this.function = function;
            this.args = args;
        }

        @Override
        double num(Frame f) {
            // Arguments are evaluated left to right before the switch; arity was already checked,
            // so unused slots only read 0, as for math.pi.
            double a = args.length > 0 ? args[0].num(f) : 0;
            double b = args.length > 1 ? args[1].num(f) : 0;
            double c = args.length > 2 ? args[2].num(f) : 0;
            return switch (function) {
                case ABS -> Math.abs(a);
                case ACOS -> Math.toDegrees(Math.acos(a));
                case ASIN -> Math.toDegrees(Math.asin(a));
                case ATAN -> Math.toDegrees(Math.atan(a));
                case ATAN2 -> Math.toDegrees(Math.atan2(a, b));
                case CEIL -> Math.ceil(a);
                // clamp(value, min, max). Example: clamp(5, 0, 3) gives max(0, min(3, 5)) = 3.
                // When min exceeds max, min wins: clamp(1, 4, 2) gives 4.
                case CLAMP -> Math.max(b, Math.min(c, a));
                case COS -> Math.cos(Math.toRadians(a));
                case DIE_ROLL, DIE_ROLL_INTEGER -> {
                    double sum = 0;
                    // (int) truncates the roll count toward zero, and a count of 0 or less sums
                    // nothing. Example: die_roll_integer(2, 1, 6) adds two whole numbers, each
                    // from 1 to 6.
                    for (int i = 0; i < (int) a; i++) {
                        // For b < c, die_roll draws each roll from [b, c); die_roll_integer
                        // includes both bounds.
                        sum += function == MathFunction.DIE_ROLL ? b + random() * (c - b) : randomInteger(b, c);
                    }
                    yield sum;
                }
                case EXP -> Math.exp(a);
                case FLOOR -> Math.floor(a);
                // Example: hermite_blend(0.5) is 0.25 * 2 = 0.5, and hermite_blend(0.25) is 0.0625
                // * 2.5 = 0.15625.
                case HERMITE_BLEND -> a * a * (3 - 2 * a);
                case LERP -> a + (b - a) * c;
                // Takes the short way round the circle. Example: lerprotate(350, 10, 0.5) wraps 10
                // - 350 = -340 to 20 and gives 350 + 10 = 360.
                case LERPROTATE -> a + wrapDegrees(b - a) * c;
                case LN -> Math.log(a);
                case MAX -> Math.max(a, b);
                case MIN -> Math.min(a, b);
                case MIN_ANGLE -> wrapDegrees(a);
                // Java's % keeps the sign of the dividend, so mod(-7, 3) gives -1, not 2.
                case MOD -> b == 0 ? 0 : a % b;
                case PI -> Math.PI;
                case POW -> Math.pow(a, b);
                // random(a, b) is in [a, b) when a < b, and in (b, a] when the bounds are swapped.
                case RANDOM -> a + random() * (b - a);
                case RANDOM_INTEGER -> randomInteger(a, b);
                // Halves round away from zero: round(2.5) is 3 and round(-2.5) is -3, where
                // Math.round would give -2.
                case ROUND -> Math.copySign(Math.floor(Math.abs(a) + 0.5), a);
                case SIN -> Math.sin(Math.toRadians(a));
                case SQRT -> Math.sqrt(a);
                // Rounds toward zero: trunc(-1.7) is -1 and trunc(1.7) is 1.
                case TRUNC -> a < 0 ? Math.ceil(a) : Math.floor(a);
                case SIGN -> Math.signum(a);
                case COPY_SIGN -> Math.copySign(a, b);
                // inverse_lerp(start, end, value). Example: inverse_lerp(10, 20, 15) = 5 / 10 =
                // 0.5; equal bounds give 0 rather than a division by zero.
                case INVERSE_LERP -> a == b ? 0 : (c - a) / (b - a);
            };
        }

        private static double random() {
            // ThreadLocalRandom gives each thread its own generator, so concurrent evaluations
            // don't share one; the draws can't be seeded.
            return ThreadLocalRandom.current().nextDouble();
        }

        /** A whole number between {@code low} and {@code high}, both included. */
        private static double randomInteger(double low, double high) {
            // Bounds may come in either order and are rounded inward. Example: (1.5, 4.2) picks
            // from 2, 3 and 4, which is max - min + 1 = 3 choices.
            long min = (long) Math.ceil(Math.min(low, high));
            long max = (long) Math.floor(Math.max(low, high));
            // If no whole number lies between the bounds, as for 1.2 and 1.8, max (1) is below min
            // (2) and min is returned.
            return max < min ? min : min + ThreadLocalRandom.current().nextLong(max - min + 1);
        }

        /** The angle wrapped into [-180, 180). */
        private static double wrapDegrees(double degrees) {
            // Java's % leaves the remainder in (-360, 360), so one shift of 360 always lands it in
            // range. Example: 190 gives -170, -190 gives 170, and 540 gives 180, then -180.
            double wrapped = degrees % 360;
            return wrapped >= 180 ? wrapped - 360 : wrapped < -180 ? wrapped + 360 : wrapped;
        }
    }

    /** One token: its kind ({@code n}umber, {@code s}tring, {@code i}dentifier, {@code o}perator, {@code e}nd). */
    private record Token(char kind, String text, int position) {
    }

    /** A recursive-descent parser over the tokens of one source. */
    private static final class Parser {
        /**
         * Loosest binding first: binary(level) handles one row and recurses into tighter rows, and
         * each row is left-associative. Example: 1 + 2 * 3 parses as 1 + (2 * 3), and ?? binds
         * loosest of all.
         */
        private static final String[][] BINARY_LEVELS = {
                {"??"}, {"||"}, {"&&"}, {"==", "!="}, {"<", "<=", ">", ">="}, {"+", "-"}, {"*", "/"}};
        /**
         * Tried before single characters, so <= becomes one token instead of < followed by =.
         */
        private static final List<String> TWO_CHAR_OPERATORS = List.of("<=", ">=", "==", "!=", "&&", "||", "??");
        /**
         * = serves assignment and : the ternary. & and | are absent on their own, so a lone & is
         * an unexpected character.
         */
        private static final String OPERATORS = "+-*/<>!?:(){},;=.";

        private final String source;
        private final List<Token> tokens = new ArrayList<>();
        /**
         * Index of the current token; next() advances it but never past the end token.
         */
        private int index;
        /** Set once a node reads a query, variable, temp, context value or random number, or assigns. */
        boolean readsState;

        Parser(String source) {
            this.source = source;
            tokenize();
        }

        private void tokenize() {
            int i = 0;
            int n = source.length();
            while (i < n) {
                char ch = source.charAt(i);
                int start = i;
                if (Character.isWhitespace(ch)) {
                    i++;
                } else if (isDigit(ch) || ch == '.' && i + 1 < n && isDigit(source.charAt(i + 1))) {
                    boolean dot = false;
                    while (i < n && (isDigit(source.charAt(i)) || source.charAt(i) == '.' && !dot)) {
                        dot |= source.charAt(i) == '.';
                        i++;
                    }
                    tokens.add(new Token('n', source.substring(start, i), start));
                } else if (Character.isLetter(ch) || ch == '_') {
                    while (i < n && (Character.isLetterOrDigit(source.charAt(i)) || source.charAt(i) == '_')) {
                        i++;
                    }
                    // Every name is lower-cased here, which is the only source of Molang's
                    // case-insensitivity.
                    tokens.add(new Token('i', source.substring(start, i).toLowerCase(Locale.ROOT), start));
                } else if (ch == '\'') {
                    // A string ends at the next quote and has no escape, so a string can never
                    // contain a quote.
                    int end = source.indexOf('\'', i + 1);
                    if (end < 0) {
                        throw error(start, "unterminated string");
                    }
                    tokens.add(new Token('s', source.substring(i + 1, end), start));
                    i = end + 1;
                } else if (i + 1 < n && TWO_CHAR_OPERATORS.contains(source.substring(i, i + 2))) {
                    tokens.add(new Token('o', source.substring(i, i + 2), start));
                    i += 2;
                } else if (OPERATORS.indexOf(ch) >= 0) {
                    tokens.add(new Token('o', String.valueOf(ch), start));
                    i++;
                } else {
                    throw error(start, "unexpected character '" + ch + "'");
                }
            }
            // Placed at position n, so errors at the end report the column just past the last
            // character.
            tokens.add(new Token('e', "", n));
        }

        private static boolean isDigit(char ch) {
            return ch >= '0' && ch <= '9';
        }

        Node program() {
            return sequence("");
        }

        /** Statements up to {@code end}; a lone statement without {@code ;} is its own value. */
        private Node sequence(String end) {
            List<Node> statements = new ArrayList<>();
            boolean separated = false;
            // Statements continue only while each is followed by ;, so a trailing ; before the end
            // is accepted.
            while (!peek(end)) {
                statements.add(statement());
                if (!accept(";")) {
                    break;
                }
                separated = true;
            }
            expect(end);
            // Example: 1 stays a bare Constant, while 1; and return 1 become a Sequence. An empty
            // source gives an empty Sequence, which reads 0.
            if (!separated && statements.size() == 1 && !(statements.get(0) instanceof Return)) {
                return statements.get(0);
            }
            return new Sequence(statements.toArray(Node[]::new));
        }

        private Node statement() {
            // return is recognised only at the start of a statement; elsewhere name() rejects it
            // as an unknown name.
            if (current().kind() == 'i' && current().text().equals("return")) {
                next();
                return new Return(expression());
            }
            Node target = expression();
            // Taken before = is consumed, so an error points at the = sign.
            int position = current().position();
            if (!accept("=")) {
                return target;
            }
            // Only a bare Variable may be assigned: v.a.b = 1 parses as a Member and q.x = 1 as a
            // Query, and both are rejected.
            if (!(target instanceof Variable variable) || variable.scope == Scope.CONTEXT) {
                throw error(position, "only variable.* and temp.* can be assigned");
            }
            return new Assign(variable, expression());
        }

        private Node expression() {
            Node condition = binary(0);
            if (!accept("?")) {
                return condition;
            }
            // Both branches recurse into expression, so ?: is right-associative: a ? b ? c : d
            // parses as a ? (b ? c : d), and the : belongs to the inner conditional.
            Node then = expression();
            return new Conditional(condition, then, accept(":") ? expression() : null);
        }

        private Node binary(int level) {
            if (level == BINARY_LEVELS.length) {
                return unary();
            }
            Node left = binary(level + 1);
            // Re-tests the same row after each operand, which builds left-associative chains: 8 -
            // 2 - 1 is (8 - 2) - 1 = 5.
            for (String op; (op = acceptAny(BINARY_LEVELS[level])) != null; ) {
                left = new Binary(op, left, binary(level + 1));
            }
            return left;
        }

        private Node unary() {
            // Unary operators bind tighter than any binary one and may stack: - - 2 is 2 and !!5
            // is 1.
            if (accept("-")) {
                return new Unary(true, unary());
            }
            if (accept("!")) {
                return new Unary(false, unary());
            }
            Node node = primary();
            // Member access binds tighter still, so -q.position.x negates the member; it may
            // follow any primary, as in (q.a).b.
            while (accept(".")) {
                node = new Member(node, identifier());
            }
            return node;
        }

        private Node primary() {
            Token token = next();
            if (token.kind() == 'n') {
                // Double.parseDouble accepts the forms the tokenizer produces, such as 1. and .5.
                return new Constant(MolangValue.number(Double.parseDouble(token.text())));
            }
            if (token.kind() == 's') {
                return new Constant(MolangValue.string(token.text()));
            }
            if (token.kind() == 'i') {
                return name(token);
            }
            // Parentheses only group and add no node of their own.
            if (token.kind() == 'o' && token.text().equals("(")) {
                Node inner = expression();
                expect(")");
                return inner;
            }
            if (token.kind() == 'o' && token.text().equals("{")) {
                // A block is an expression: its value is its return, or its single statement when
                // it has no ;, or else 0.
                return sequence("}");
            }
            throw error(token.position(), token.kind() == 'e' ? "unexpected end" : "unexpected '" + token.text() + "'");
        }

        private Node name(Token token) {
            // Checked before namespaces, so true and false can never name anything else.
            if (token.text().equals("true") || token.text().equals("false")) {
                return new Constant(token.text().equals("true") ? MolangValue.TRUE : MolangValue.FALSE);
            }
            String namespace = switch (token.text()) {
                case "q" -> "query";
                case "v" -> "variable";
                case "t" -> "temp";
                case "c" -> "context";
                default -> token.text();
            };
            // Any namespace other than math marks the expression as state-reading, temps included,
            // so an expression that only sets and reads its own temps is still not constant.
            if (!namespace.equals("math")) {
                readsState = true;
            }
            switch (namespace) {
                // Each namespace needs a following '.'; a bare q, or a word like foo in foo.bar,
                // is an error.
                case "query", "variable", "temp", "context", "math" -> expect(".");
                default -> throw error(token.position(), "unknown name '" + token.text() + "'");
            }
            // Taken before the name is read, so math errors point at the function name.
            int position = current().position();
            String name = identifier();
            return switch (namespace) {
                // Only query names may take arguments here, and the path is always stored with the
                // full query. prefix, so q.x and query.x reach providers the same way.
                case "query" -> new Query("query." + name, peek("(") ? arguments() : null);
                case "variable" -> new Variable(Scope.VARIABLE, name);
                case "temp" -> new Variable(Scope.TEMP, name);
                case "context" -> new Variable(Scope.CONTEXT, name);
                default -> math(name, position);
            };
        }

        private Node math(String name, int position) {
            MathFunction function;
            try {
                // valueOf needs the exact constant name once upper-cased: math.die_roll maps to
                // DIE_ROLL, while math.dieroll is unknown.
                function = MathFunction.valueOf(name.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw error(position, "unknown function 'math." + name + "'");
            }
            // Without parentheses a function gets no arguments, so math.pi and math.pi() are the
            // same, while a bare math.abs fails the arity check.
            Node[] args = peek("(") ? arguments() : new Node[0];
            if (args.length != function.arity) {
                throw error(position, "math." + name + " takes " + function.arity + " argument(s), not " + args.length);
            }
            // Only the random functions change readsState; the other math functions leave it as it
            // was.
            readsState |= function.isRandom();
            return new MathCall(function, args);
        }

        private Node[] arguments() {
            expect("(");
            List<Node> args = new ArrayList<>();
            // () gives zero arguments; a trailing comma, as in (1,), fails because expression()
            // then meets ).
            if (!accept(")")) {
                do {
                    args.add(expression());
                } while (accept(","));
                expect(")");
            }
            return args.toArray(Node[]::new);
        }

        private String identifier() {
            Token token = next();
            if (token.kind() != 'i') {
                throw error(token.position(), "expected a name");
            }
            return token.text();
        }

        private Token current() {
            return tokens.get(index);
        }

        private Token next() {
            Token token = tokens.get(index);
            // The end token is sticky: further calls keep returning it, so parsing never reads
            // past the list.
            if (token.kind() != 'e') {
                index++;
            }
            return token;
        }

        /** Whether the current token is the operator {@code text}, or the end when {@code text} is empty. */
        private boolean peek(String text) {
            Token token = current();
            // Only operator tokens can match; the empty string is how program() asks for the end.
            return text.isEmpty() ? token.kind() == 'e' : token.kind() == 'o' && token.text().equals(text);
        }

        private boolean accept(String text) {
            if (!peek(text)) {
                return false;
            }
            next();
            return true;
        }

        private @Nullable String acceptAny(String[] operators) {
            for (String op : operators) {
                if (accept(op)) {
                    return op;
                }
            }
            return null;
        }

        private void expect(String text) {
            if (!accept(text)) {
                Token token = current();
                throw error(token.position(), "expected " + (text.isEmpty() ? "end" : "'" + text + "'")
                        + (token.kind() == 'e' ? " at end" : " before '" + token.text() + "'"));
            }
        }

        private MolangException error(int position, String message) {
            // Columns are 1-based: a token at position 0 is reported as column 1.
            return new MolangException("Molang error at column " + (position + 1) + " of '" + source + "': " + message);
        }
    }
}
