import app.options.SplitOptions;
import app.split.SplitStrategy;
import app.text.match.*;
var items = new SplittingIterator(new SplitStrategy(new SeparatorMatcher(',')), new SplitOptions(new SeparatorMatcher(' '), Integer.MAX_VALUE), " a, b ,,c ");
while (items.hasNext()) System.out.println("[" + items.next() + "]");
var limited = new SplittingIterator(new SplitStrategy(new SeparatorMatcher(',')), new SplitOptions(new SeparatorMatcher(' '), 2), " a, b ,,c ");
while (limited.hasNext()) System.out.println("limit 2: [" + limited.next() + "]");
try { items.next(); } catch (java.util.NoSuchElementException e) { System.out.println("next() past the end: " + e); }
try { items.remove(); } catch (UnsupportedOperationException e) { System.out.println("remove(): " + e); }
/exit
