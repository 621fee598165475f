// Stand-in for the platform (kd.bos), written from its callers: the expressions of DataSet and
// query select lists and filters: numbers, 'text', field names, + - * /, unary minus,
// = == != <> > >= < <=, and, or, brackets, case when ... then ... else ... end, "expr as alias".
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Expr {

    public interface Node {
        Object eval(Function<String, Object> fields);
    }

    /** One item of a select list. */
    public static final class Item {
        public final Node node;
        public final String name;

        Item(Node node, String name) {
            this.node = node;
            this.name = name;
        }
    }

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\\d+(?:\\.\\d+)?|'[^']*'|[A-Za-z_][A-Za-z0-9_.]*|==|!=|<>|>=|<=|[-+*/()=<>,])");

    private final List<String> tokens = new ArrayList<>();
    private final Set<String> names;
    private int pos;

    private Expr(String text, Set<String> names) {
        Matcher m = TOKEN.matcher(text);
        int end = 0;
        while (m.find() && m.start() == end) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (!text.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("cannot read expression: " + text);
        }
        this.names = names;
    }

    /** Parses "a, b + c as d, e f"; the field names read are added to names. */
    public static List<Item> parseList(String text, Set<String> names) {
        Expr p = new Expr(text, names);
        List<Item> items = new ArrayList<>();
        do {
            int start = p.pos;
            Node node = p.or();
            String name = p.pos - start == 1 ? p.tokens.get(start) : null;
            if (p.is("as")) {
                p.pos++;
            }
            if (p.pos < p.tokens.size() && !",".equals(p.peek())) {
                name = p.tokens.get(p.pos++);
            }
            items.add(new Item(node, name == null ? String.join("", p.tokens.subList(start, p.pos)) : name));
        } while (p.pos < p.tokens.size() && ",".equals(p.tokens.get(p.pos++)));
        return items;
    }

    public static Node parse(String text, Set<String> names) {
        return parseList(text, names).get(0).node;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean is(String word) {
        return peek().equalsIgnoreCase(word);
    }

    private void expect(String word) {
        if (!is(word)) {
            throw new IllegalArgumentException("expected " + word + " at " + String.join(" ", tokens));
        }
        pos++;
    }

    private Node or() {
        Node left = and();
        while (is("or")) {
            pos++;
            Node l = left;
            Node r = and();
            left = f -> isTrue(l.eval(f)) || isTrue(r.eval(f));
        }
        return left;
    }

    private Node and() {
        Node left = comparison();
        while (is("and")) {
            pos++;
            Node l = left;
            Node r = comparison();
            left = f -> isTrue(l.eval(f)) && isTrue(r.eval(f));
        }
        return left;
    }

    private Node comparison() {
        Node left = sum();
        String op = peek();
        if (!op.matches("==?|!=|<>|>=?|<=?")) {
            return left;
        }
        pos++;
        Node right = sum();
        return f -> {
            Object a = left.eval(f);
            Object b = right.eval(f);
            if (op.startsWith("=")) {
                return same(a, b);
            }
            if (op.equals("!=") || op.equals("<>")) {
                return !same(a, b);
            }
            if (a == null || b == null) {
                return false;
            }
            int c = compare(a, b);
            return op.equals(">") ? c > 0 : op.equals(">=") ? c >= 0 : op.equals("<") ? c < 0 : c <= 0;
        };
    }

    private Node sum() {
        return arithmetic(this::product, "+", "-");
    }

    private Node product() {
        return arithmetic(this::unary, "*", "/");
    }

    private Node arithmetic(Supplier<Node> operand, String op1, String op2) {
        Node left = operand.get();
        while (is(op1) || is(op2)) {
            char op = tokens.get(pos++).charAt(0);
            Node l = left;
            Node r = operand.get();
            left = f -> arithmetic(op, l.eval(f), r.eval(f));
        }
        return left;
    }

    private Node unary() {
        if (is("-")) {
            pos++;
            Node inner = unary();
            return f -> arithmetic('-', 0, inner.eval(f));
        }
        return primary();
    }

    private Node primary() {
        String t = tokens.get(pos++);
        if (t.equals("(")) {
            Node inner = or();
            expect(")");
            return inner;
        }
        if (t.startsWith("'")) {
            String text = t.substring(1, t.length() - 1);
            return f -> text;
        }
        if (Character.isDigit(t.charAt(0))) {
            Object number = t.contains(".") ? new BigDecimal(t) : (Object) Integer.valueOf(t);
            return f -> number;
        }
        if (t.equalsIgnoreCase("case")) {
            List<Node[]> whens = new ArrayList<>();
            while (is("when")) {
                pos++;
                Node cond = or();
                expect("then");
                whens.add(new Node[] {cond, or()});
            }
            Node otherwise = is("else") ? elsePart() : f -> null;
            expect("end");
            return f -> {
                for (Node[] w : whens) {
                    if (isTrue(w[0].eval(f))) {
                        return w[1].eval(f);
                    }
                }
                return otherwise.eval(f);
            };
        }
        names.add(t);
        return f -> f.apply(t);
    }

    private Node elsePart() {
        pos++;
        return or();
    }

    private static boolean isTrue(Object v) {
        return Boolean.TRUE.equals(v);
    }

    /** A missing number counts as zero; whole numbers stay whole except in a division. */
    private static Object arithmetic(char op, Object a, Object b) {
        if (op != '/' && a instanceof Integer && b instanceof Integer) {
            int x = (Integer) a;
            int y = (Integer) b;
            return op == '+' ? x + y : op == '-' ? x - y : x * y;
        }
        BigDecimal x = toDecimal(a);
        BigDecimal y = toDecimal(b);
        return op == '+' ? x.add(y) : op == '-' ? x.subtract(y) : op == '*' ? x.multiply(y) : x.divide(y, MathContext.DECIMAL128);
    }

    public static BigDecimal toDecimal(Object v) {
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    /** Equal by value: numbers whatever their class, a boolean with "1"/"true", dates by time. */
    public static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return toDecimal(a).compareTo(toDecimal(b)) == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Objects.equals(bool(a), bool(b));
        }
        if (a instanceof Number || b instanceof Number) {
            return a.toString().equals(b.toString());
        }
        return a.equals(b);
    }

    private static Boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equals(v.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return toDecimal(a).compareTo(toDecimal(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return ((Comparable) a.toString()).compareTo(b.toString());
    }
}
