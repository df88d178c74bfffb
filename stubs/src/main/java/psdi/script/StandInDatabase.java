// Stand-in for the host Maximo's database (Oracle, DB2 or SQL Server holding Maximo's system
// tables): H2 in Oracle mode, with the schema and seed rows of maximo-standin.sql, behind a
// connection whose metadata names the product as Oracle.
package psdi.script;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

public class StandInDatabase {
    /**
     * Opens the H2 file named (in memory when null) and creates the schema when the database is new.
     */
    public static Connection open(String h2File) throws SQLException {
        String name = h2File == null ? "mem:maximo" : Paths.get(h2File).toAbsolutePath().toString();
        Connection h2 = DriverManager.getConnection("jdbc:h2:" + name + ";MODE=Oracle;NON_KEYWORDS=VALUE", "MAXIMO", "");
        try (ResultSet rs = h2.getMetaData().getTables(null, null, "MAXSEQUENCE", null)) {
            if (!rs.next()) {
                h2.createStatement().execute("RUNSCRIPT FROM 'classpath:/maximo-standin.sql'");
            }
        }
        return oracleNamed(h2);
    }

    /**
     * Wraps the H2 connection so that its metadata reports an Oracle product name; every other call
     * goes to H2.
     */
    static Connection oracleNamed(Connection h2) {
        return (Connection) Proxy.newProxyInstance(StandInDatabase.class.getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> {
                    Object result = forward(h2, method, args);
                    if (method.getName().equals("getMetaData")) {
                        DatabaseMetaData meta = (DatabaseMetaData) result;
                        return Proxy.newProxyInstance(StandInDatabase.class.getClassLoader(), new Class<?>[]{DatabaseMetaData.class},
                                (p, m, a) -> m.getName().equals("getDatabaseProductName") ? "Oracle (H2 stand-in)" : forward(meta, m, a));
                    }
                    return result;
                });
    }

    private static Object forward(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
