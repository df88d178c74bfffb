/*
 * For upgrades from versions below 5.5.3, normalizes the pipe-delimited PROFILES column of
 * ISSESSIONHISTORY, ISSESSION and ISDEVICE so each value starts and ends with one pipe and has no
 * repeated pipes. Rows are selected for update and rewritten in place through an updatable result
 * set, and a count is printed for each table.
 */
package psdi.informer.en

import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6000_12: BaseUpgrade {

    constructor(con: Connection, params: HashMap<String, String>, ps: PrintStream) : super(con, params, ps)

    override fun process() {

        val version = previousSemVer()

        if (version != null) {

            if (version < semVer("5.5.3")) {

                out.println(
                    """Version 5.5.1 and later store Profile lists in Session and
Device information in a cleaner and more efficient way. Migration is necessary."""
                )

                updateProfileListFormat()
            }

        }
    }


    private
    fun updateProfileListFormat() {

        jdbi.useHandle<Exception> {

            for (table in listOf("ISSESSIONHISTORY", "ISSESSION", "ISDEVICE")) {

                // Picks rows with doubled pipes or missing outer pipes; a null PROFILES matches
                // neither LIKE test, so it is not selected.
                it.createQuery("""
                    select * 
                    from $table 
                    where profiles LIKE '%||%' OR profiles NOT LIKE '|%|' 
                    for update
                    """.trimIndent())
                    .concurrentUpdatable()
                    .scanResultSet { rsSuppl, ctx ->

                        var count = 0

                        ctx.use {

                            val rs = rsSuppl.get()

                            while (rs.next()) {

                                val oldValue = rs.getString("PROFILES")

                                // Wraps the value in pipes and then collapses any run of pipes to
                                // one: A||B becomes |A||B| and then |A|B|, while |A| stays |A|.
                                val newValue = "|${oldValue}|".replace("\\|+".toRegex(), "|")

                                // Rows already in that form are left alone, so count reports only
                                // rewritten rows.
                                if (oldValue != newValue) {
                                    rs.updateString("PROFILES", newValue)
                                    rs.updateRow()
                                    count++
                                }
                            }
                        }

                        out.println(
                            "Updated $count $table records."
                        )
                    }
            }
        }
    }
}
