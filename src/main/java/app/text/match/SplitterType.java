package app.text.match;

/** Marks a way of splitting text. */
public interface SplitterType {
}
