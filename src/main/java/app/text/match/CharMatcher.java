package app.text.match;

public abstract class CharMatcher implements ValuePredicate {
    public abstract boolean matches(char c);

    @Override
    public final boolean apply(Object obj) {
        return matches((Character) obj);
    }
}
