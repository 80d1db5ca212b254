package app.text.match;

import java.io.Serializable;

public abstract class SplitterBase implements SplitterType, Serializable {
}
