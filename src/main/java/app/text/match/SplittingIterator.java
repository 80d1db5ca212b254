package app.text.match;

import java.util.Iterator;
import java.util.NoSuchElementException;

import app.options.SplitOptions;
import app.split.SplitStrategy;
import app.state.Ordinals;
import app.util.IndexChecks;

public final class SplittingIterator implements Iterator {
    public String nextItem;
    public final SplitStrategy strategy;
    public int state;
    public int offset;
    public final CharMatcher trimmer;
    public int limit;
    public final CharSequence sequence;

    public SplittingIterator(SplitStrategy splitStrategy, SplitOptions options, CharSequence charSequence) {
        this.state = 2;
        this.strategy = splitStrategy;
        this.trimmer = (CharMatcher) options.trimmer;
        this.limit = options.limit;
        this.sequence = charSequence;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        int end;
        String item;
        int current = this.state;
        if (current == 4) {
            throw new IllegalStateException();
        }
        int ordinal = Ordinals.ordinalOf(current);
        if (ordinal == 0) {
            return true;
        }
        if (ordinal == 2) {
            return false;
        }
        this.state = 4;
        int start = this.offset;
        while (true) {
            int from = this.offset;
            if (from == -1) {
                this.state = 3;
                item = null;
                break;
            }
            SeparatorMatcher separator = (SeparatorMatcher) this.strategy.separator;
            int length = this.sequence.length();
            IndexChecks.checkPosition(from, length);
            int index = from;
            while (true) {
                if (index >= length) {
                    end = -1;
                    break;
                }
                if (separator.matches(this.sequence.charAt(index))) {
                    end = index;
                    break;
                }
                index++;
            }
            if (end == -1) {
                end = this.sequence.length();
                this.offset = -1;
            } else {
                this.offset = end + 1;
            }
            int nextOffset = this.offset;
            if (nextOffset == start) {
                int next = nextOffset + 1;
                this.offset = next;
                if (next > this.sequence.length()) {
                    this.offset = -1;
                }
                continue;
            }
            while (start < end && this.trimmer.matches(this.sequence.charAt(start))) {
                start++;
            }
            while (end > start && this.trimmer.matches(this.sequence.charAt(end - 1))) {
                end--;
            }
            int remaining = this.limit;
            if (remaining == 1) {
                end = this.sequence.length();
                this.offset = -1;
                while (end > start && this.trimmer.matches(this.sequence.charAt(end - 1))) {
                    end--;
                }
            } else {
                this.limit = remaining - 1;
            }
            item = this.sequence.subSequence(start, end).toString();
            break;
        }
        this.nextItem = item;
        if (this.state != 3) {
            this.state = 1;
            return true;
        }
        return false;
    }

    @Override // java.util.Iterator
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        this.state = 2;
        String item = this.nextItem;
        this.nextItem = null;
        return item;
    }

    @Override // java.util.Iterator
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
