/*
 * Checks the Molang runtime from source text to values: compiling, precedence, statements, queries
 * answered by providers, zero for anything unknown, compile errors, caching and degree-based
 * trigonometry. Each test evaluates against a Context built from a query provider and a variable
 * map. Values written with v. persist in that map between evaluations, while t. values start over
 * on every run, as the counters case shows.
 */
package dev.fentanix.chaoslib.common.molang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.fentanix.chaoslib.common.molang.MolangRuntime.Context;
import dev.fentanix.chaoslib.common.molang.MolangRuntime.MolangException;
import dev.fentanix.chaoslib.common.molang.MolangRuntime.MolangValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MolangRuntimeTest {
    /** Answers query.anim_time, query.position and the calls query.is_name_any and query.join. */
    private static final MolangQueryProvider ENTITY = new MolangQueryProvider() {
        @Override
        public MolangValue getQueryValue(String path) {
            // Cases are the full lower-case form, yet tests write q.anim_time and
            // Query.Position.y. The runtime expands q. and lower-cases before asking, then reads
            // the member itself from the returned object.
            return switch (path) {
                case "query.anim_time" -> MolangValue.number(0.5);
                case "query.name" -> MolangValue.string("cow");
                case "query.position" -> MolangValue.object(Map.of("x", MolangValue.ZERO, "y", MolangValue.number(64)));
                default -> null;
            };
        }

        @Override
        public MolangValue callQuery(String name, List<MolangValue> args) {
            if (name.equals("query.is_name_any")) {
                // Compared ignoring case, so 'COW' matches.
                boolean cow = args.stream().anyMatch(a -> a.asString().equalsIgnoreCase("cow"));
                return cow ? MolangValue.TRUE : MolangValue.FALSE;
            }
            if (name.equals("query.join")) {
                // Joins the string forms of the first two arguments; the test shows the number
                // 1.50 becomes 1.5.
                return MolangValue.string(args.get(0).asString() + args.get(1).asString());
            }
            return null;
        }
    };

    /**
     * JUnit creates a new instance for each test, so each test starts with an empty map.
     */
    private final Map<String, MolangValue> variables = new HashMap<>();
    private final Context context = new Context(List.of(ENTITY), variables);

    private double eval(String source) {
        // Compiles and then evaluates as a number; a program that ends without return yields 0.
        return MolangRuntime.compile(source).evaluateNumber(context);
    }

    @Test
    void expressionMixingQueriesMathAndVariablesEvaluates() {
        variables.put("amplitude", MolangValue.number(10));
        String source = "math.sin(q.anim_time * 180) * variable.amplitude + Query.Position.y - math.abs(-4)";
        // sin(0.5 × 180) is sin 90 = 1. Times amplitude 10 gives 10, plus position y 64 gives 74,
        // minus abs(-4) gives 70.
        assertEquals(70, eval(source), 1e-9);
    }

    @Test
    void operatorsFollowPrecedenceAndAssociativity() {
        variables.put("zero", MolangValue.ZERO);
        assertEquals(14, eval("2 + 3 * 4"));
        assertEquals(20, eval("(2 + 3) * 4"));
        assertEquals(3, eval("10 - 4 - 3"));
        assertEquals(2, eval("16 / 4 / 2"));
        assertEquals(-6, eval("-2 * 3"));
        assertEquals(2, eval("!0 + - -1"));
        // Comparisons chain left to right: 3 > 2 gives 1, then 1 > 1 gives 0.
        assertEquals(0, eval("3 > 2 > 1"));
        assertEquals(1, eval("1 < 2 == 1"));
        assertEquals(1, eval("1 + 1 >= 2"));
        assertEquals(1, eval("1 || 0 && 0"));
        // The ternary groups to the right, so 0 ? 1 : (0 ? 2 : 3) gives 3; its condition binds
        // looser than +, so 1 + 1 is tested as 2.
        assertEquals(3, eval("0 ? 1 : 0 ? 2 : 3"));
        assertEquals(7, eval("1 + 1 ? 7 : 8"));
        // With no else branch, a false condition yields 0.
        assertEquals(5, eval("1 ? 5"));
        assertEquals(0, eval("0 ? 5"));
        assertEquals(4, eval("v.missing ?? t.missing ?? 4"));
        // ?? binds tighter than the ternary and falls through only on missing values. v.zero is
        // set to 0, so this reads 0 ? 2 : 3 and gives 3.
        assertEquals(3, eval("v.zero ?? 1 ? 2 : 3"));
        // Division and modulo by zero both yield 0.
        assertEquals(0, eval("5 / 0 + math.mod(5, 0)"));
    }

    @Test
    void statementsAssignReturnAndDefaultToZero() {
        // t.a lives only for this run; v.b is stored in the map as 6, and return gives 7.
        assertEquals(7, eval("t.a = 2; v.b = t.a * 3; return v.b + 1;"));
        assertEquals(MolangValue.number(6), variables.get("b"));
        // An assignment alone yields 0 but still stores c.
        assertEquals(0, eval("v.c = 5;"));
        assertEquals(5, variables.get("c").asNumber());
        assertEquals(0, eval("math.sqrt(16);"));

        String counters = "t.n = (t.n ?? 0) + 1; v.n = (v.n ?? 0) + 1; return t.n * 10 + v.n;";
        // t.n restarts each run and v.n persists: the first run gives 1 × 10 + 1 = 11, the second
        // 1 × 10 + 2 = 12.
        assertEquals(11, eval(counters));
        assertEquals(12, eval(counters));

        // The braced block after ? runs only when flag is true, and its return ends the whole
        // program, so v.after is never set.
        String early = "v.flag ? { return 1; }; v.after = 1; return 2;";
        variables.put("flag", MolangValue.TRUE);
        assertEquals(1, eval(early));
        assertFalse(variables.containsKey("after"));
        variables.put("flag", MolangValue.FALSE);
        assertEquals(2, eval(early));
        assertTrue(variables.containsKey("after"));
    }

    @Test
    void queriesReadMembersAndTakeArguments() {
        assertEquals(64, eval("query.position.y"));
        // A missing member of a present object reads 0, yet ?? still treats it as missing.
        assertEquals(0, eval("q.position.w"));
        assertEquals(8, eval("q.position.w ?? 8"));
        assertEquals(1, eval("q.is_name_any('pig', 'COW')"));
        assertEquals(0, eval("q.is_name_any('pig')"));
        assertEquals(1, eval("q.name == 'cow' && q.name != 'pig'"));
        assertEquals(MolangValue.string("1.5a"), MolangRuntime.compile("q.join(1.50, 'a')").evaluate(context));

        // Providers are asked in list order. first answers anim_time with 9, and ENTITY then
        // answers position, so 9 + 64 = 73.
        MolangQueryProvider first = path -> path.equals("query.anim_time") ? MolangValue.number(9) : null;
        Context layered = new Context(List.of(first, ENTITY), variables);
        assertEquals(73, MolangRuntime.compile("q.anim_time + q.position.y").evaluateNumber(layered));
    }

    @Test
    void unknownQueriesAndUnsetNamesReadZero() {
        // Unknown queries and calls, and unset v., t. and c. names, all read 0 instead of failing.
        assertEquals(0, eval("q.unknown + q.unknown_call(1) + v.unset + t.unset + c.unset"));
        Context withValues = context.withContextValues(Map.of("item", MolangValue.number(3)));
        assertEquals(3, MolangRuntime.compile("context.item").evaluateNumber(withValues));
    }

    @Test
    void badSourcesRaiseMolangException() {
        // Covers truncated and unbalanced input, two adjacent values, an unclosed string, a bad
        // character, an unknown namespace, assignment to a query, a trailing dot, an unknown math
        // function and wrong argument counts. All of them fail when compiled, not when evaluated.
        for (String bad : List.of("1 +", "(1", "1 2", "'open", "#", "foo.bar", "q.x = 1", "q.position.",
                "math.foo(1)", "math.sin(1, 2)", "math.clamp(1, 2)")) {
            assertThrows(MolangException.class, () -> MolangRuntime.compile(bad), bad);
        }
        String message = assertThrows(MolangException.class, () -> MolangRuntime.compile("1 + * 2")).getMessage();
        // Columns count from 1: the stray * is the fifth character.
        assertTrue(message.contains("column 5"), message);
    }

    @Test
    void compiledExpressionsAreCachedAndKnowWhetherTheyAreConstant() {
        // The same source text returns the identical compiled object.
        assertSame(MolangRuntime.compile("math.pi * 2"), MolangRuntime.compile("math.pi * 2"));
        // Pure math on literals is constant. A query, math.random, or temp variables make an
        // expression non-constant, even with fixed arguments.
        assertTrue(MolangRuntime.compile("math.cos(60) * 2").isConstant());
        assertFalse(MolangRuntime.compile("math.cos(q.anim_time)").isConstant());
        assertFalse(MolangRuntime.compile("math.random(0, 1)").isConstant());
        assertFalse(MolangRuntime.compile("t.x = 1; return t.x;").isConstant());
    }

    @Test
    void trigonometryWorksInDegrees() {
        // Angles go in and come out in degrees: sin 90 = 1, atan2(1, 1) = 45, asin 1 = 90.
        assertEquals(1, eval("math.sin(90)"), 1e-9);
        assertEquals(-1, eval("math.cos(180)"), 1e-9);
        assertEquals(45, eval("math.atan2(1, 1)"), 1e-9);
        assertEquals(90, eval("math.asin(1)"), 1e-9);
        // min_angle maps 270 to -90. lerprotate goes the short way from 350 to 10, so halfway is
        // 360.
        assertEquals(-90, eval("math.min_angle(270)"), 1e-9);
        assertEquals(0, eval("math.lerprotate(350, 10, 0.5) - 360"), 1e-9);
    }
}
