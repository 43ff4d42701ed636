/*
 * Names three line-ending styles: CR alone, CR followed by LF, and LF alone.
 */
package app.bridge;

public enum LineEnding {
    CR,
    CRLF,
    LF;
}
