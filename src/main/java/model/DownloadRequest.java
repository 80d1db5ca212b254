/*
 * Mutable holder whose public sn is set by callers after construction and starts at 0.
 */
package model;

/** One file asked for by its sn. */
public final class DownloadRequest {
    public int sn;
}
