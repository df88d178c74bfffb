// Stand-in for the host Maximo's update tool (updatedb): opens the stand-in database and runs every
// product upgrade step psdi.informer.en.V* on the class path in version order, as the host does.
package psdi.script;

import java.io.File;
import java.io.PrintStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.jar.JarEntry;

/**
 * Usage: UpdateDb [--from X.Y.Z] [h2 file]. Without a file the database is in memory. With --from an
 * earlier install is recorded ('Informer Server', X.Y.Z, SUCCESSFUL) before the steps run.
 */
public class UpdateDb {
    private static final String STEPS = "psdi/informer/en/";

    public static void main(String[] args) throws Exception {
        String from = null;
        String file = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--from")) from = args[++i];
            else file = args[i];
        }
        try (Connection con = StandInDatabase.open(file)) {
            if (from != null) {
                try (PreparedStatement ps = con.prepareStatement("insert into ISNOTIFYVERSION (NAME, VERSION, SCHEMAVERSION, CONFIGSTATUS, INSTALLDATE)"
                        + " values ('Informer Server', ?, 1, 'SUCCESSFUL', current_timestamp)")) {
                    ps.setString(1, from);
                    ps.executeUpdate();
                }
            }
            for (String step : findSteps()) {
                System.out.println("Running " + step);
                AutoUpgradeTemplate template = (AutoUpgradeTemplate) Class.forName(step)
                        .getConstructor(Connection.class, HashMap.class, PrintStream.class)
                        .newInstance(con, new HashMap<String, String>(), System.out);
                template.init();
                template.process();
            }
        }
    }

    /**
     * Class names of the steps V{version}_{number}, ordered by version, then number.
     */
    static List<String> findSteps() throws Exception {
        List<String> names = new ArrayList<>();
        Enumeration<URL> dirs = UpdateDb.class.getClassLoader().getResources(STEPS);
        while (dirs.hasMoreElements()) {
            URL dir = dirs.nextElement();
            List<String> files = new ArrayList<>();
            if (dir.getProtocol().equals("jar")) {
                for (JarEntry e : Collections.list(((JarURLConnection) dir.openConnection()).getJarFile().entries()))
                    if (e.getName().startsWith(STEPS)) files.add(e.getName().substring(STEPS.length()));
            } else {
                Collections.addAll(files, new File(dir.toURI()).list());
            }
            for (String f : files)
                if (f.matches("V\\d+_\\d+\\.class")) names.add("psdi.informer.en." + f.replace(".class", ""));
        }
        names.sort(Comparator.comparingInt((String n) -> Integer.parseInt(n.replaceAll(".*V(\\d+)_\\d+", "$1")))
                .thenComparingInt(n -> Integer.parseInt(n.replaceAll(".*_(\\d+)", "$1"))));
        return names;
    }
}
