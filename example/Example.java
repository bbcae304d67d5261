// Example: the runtime's part, and no more. It hands a connection string to the MS SQL data layer
// and prints what each step returns. Run against the SQL Server stand-in as the README shows.
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.datalayer.database.IG5DataSource;
import com.e1c.g5rt.datalayer.database.StringDatabaseConnectionInfo;
import com.e1c.g5rt.datalayer.mssql.MsSqlDatasourceProvider;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.StringJoiner;

public class Example {
    public static void main(String[] args) throws Exception {
        // This stream writes UTF-8 to standard output whatever the platform charset is. Autoflush
        // pushes out each println, so the usage line is written before System.exit.
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        // main takes exactly one argument, the whole connection string. Exit code 2 marks wrong
        // usage, apart from code 1 for a refused connection string.
        if (args.length != 1) {
            out.println("Usage: Example CONNECTION_STRING");
            System.exit(2);
        }
        IDatabaseConnectionInfo info = new StringDatabaseConnectionInfo(args[0]);
        MsSqlDatasourceProvider provider = new MsSqlDatasourceProvider();
        // The steps run in order: accept, create, open and query, open a migration source, drop.
        // The finally block closes the provider's pools if a step throws.
        try {
            // accept only reports whether the provider takes this info; the later steps run even
            // when it prints false.
            out.println("accept: " + provider.accept(info));
            provider.createDatabase(info);
            out.println("createDatabase: created");
            IG5DataSource dataSource = provider.createDataSource(info);
            out.println("createDataSource: server version " + dataSource.getDmfDataSource().getVersion());
            // The connection and statement are closed before dropDatabase runs, so this code holds
            // no connection on the database being dropped.
            try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
                StringJoiner names = new StringJoiner(", ");
                try (ResultSet resultSet = statement.executeQuery("SELECT name FROM sys.objects ORDER BY name")) {
                    while (resultSet.next()) {
                        names.add(resultSet.getString(1));
                    }
                }
                out.println("  sys.objects: " + names);
                try (ResultSet resultSet = statement.executeQuery("SELECT @@LOCK_TIMEOUT")) {
                    // The next() result is not checked, since SELECT @@LOCK_TIMEOUT yields a
                    // single row.
                    resultSet.next();
                    out.println("  @@LOCK_TIMEOUT: " + resultSet.getInt(1));
                }
            }
            IG5DataSource migration = provider.createMigrationDataSource(info);
            out.println("createMigrationDataSource: table lock " + migration.getDmfDataSource().isDmlTabLock());
            provider.dropDatabase(info);
            out.println("dropDatabase: dropped");
        } catch (IllegalArgumentException e) {
            out.println("Bad connection string: " + e.getMessage());
            System.exit(1);
        } finally {
            provider.close();
        }
        // This line is reached only when every step succeeded.
        out.println("close: closed");
    }
}
