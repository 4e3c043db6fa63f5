// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteStatement: hands each call on to
// android.database.sqlite.SQLiteStatement.
package net.sqlcipher.database;

/**
 * Unlike SQLCipher's class, this stub lacks bindLong, executeInsert and simpleQueryForLong.
 */
public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void bindNull(int index) {
        statement.bindNull(index);
    }

    public void clearBindings() {
        statement.clearBindings();
    }

    public void execute() {
        statement.execute();
    }
}
