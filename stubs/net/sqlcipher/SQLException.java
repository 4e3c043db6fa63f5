// Stand-in for SQLCipher for Android's net.sqlcipher.SQLException (its native library does not load
// on a JVM): the plain android.database.SQLException under SQLCipher's name.
package net.sqlcipher;

public class SQLException extends android.database.SQLException {
    public SQLException(String error) {
        super(error);
    }
}
