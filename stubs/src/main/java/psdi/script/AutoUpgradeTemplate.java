// Stand-in for the host Maximo's psdi.script.AutoUpgradeTemplate, the base class of the product's
// upgrade steps run by Maximo's updatedb. Holds only what the steps use.
package psdi.script;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

public class AutoUpgradeTemplate {
    protected Connection con;
    protected PrintStream out;

    public AutoUpgradeTemplate(Connection con, HashMap<String, String> params, PrintStream ps) {
        this.con = con;
        this.out = ps;
    }

    public void init() throws Exception {
    }

    public void process() throws Exception {
    }

    /**
     * Where the host applies pending configuration, copies MAXOBJECTCFG and MAXATTRIBUTECFG rows
     * that have no MAXOBJECT or MAXATTRIBUTE row yet; creates no columns and removes nothing.
     */
    public void runConfigRestoreAndDrop() throws SQLException {
        try (Statement s = con.createStatement()) {
            s.executeUpdate("insert into MAXOBJECT (OBJECTNAME) select c.OBJECTNAME from MAXOBJECTCFG c"
                    + " where not exists (select 1 from MAXOBJECT o where o.OBJECTNAME = c.OBJECTNAME)");
            s.executeUpdate("insert into MAXATTRIBUTE (OBJECTNAME, ATTRIBUTENAME, MAXTYPE, REQUIRED, LENGTH, COLUMNNAME,"
                    + " DEFAULTVALUE, PRIMARYKEYCOLSEQ) select c.OBJECTNAME, c.ATTRIBUTENAME, c.MAXTYPE, c.REQUIRED,"
                    + " c.LENGTH, c.COLUMNNAME, c.DEFAULTVALUE, c.PRIMARYKEYCOLSEQ from MAXATTRIBUTECFG c where not exists"
                    + " (select 1 from MAXATTRIBUTE a where a.OBJECTNAME = c.OBJECTNAME and a.ATTRIBUTENAME = c.ATTRIBUTENAME)");
        }
    }
}
