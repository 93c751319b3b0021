/*
 * Stand-in for SQLCipher for Android (net.sqlcipher.SQLException): the served SQLCipher loads only
 * Android's native libraries, so the net.sqlcipher classes hand every call on to
 * android.database.sqlite (real SQLite under Robolectric), without encryption.
 */
package net.sqlcipher;

public class SQLException extends android.database.SQLException {

    public SQLException() {
        super();
    }

    public SQLException(String message) {
        super(message);
    }

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
