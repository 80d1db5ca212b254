/*
 * Collapses device status codes into three states; every unknown or negative code lands in 3.
 */
package app.codes;

public final class CodeMapper {
    /** Maps a device status code to a state: 0 gives 1 (stopped), 1 gives 2 (ready), others 3. */
    public static int toState(int code) {
        switch (code) {
            case 0: return 1;
            case 1: return 2;
            default: return 3;
        }
    }
}
