/*
 * For upgrades from versions below 5.2.0, sets revision 1 on catalogs that have none, then derives
 * catalog listeners from dotted catalog attributes. The prefix of each dotted attribute is
 * resolved through maxrelationship to a child object and a relationship name. Each resolved pair
 * is installed as a CatalogListenerDefinition on its own handle, and attributes that cannot be
 * resolved are skipped without a message.
 */
package psdi.informer.en

import com.vallezo.informer.installer.CatalogListenerDefinitionInstaller
import com.vallezo.informer.installer.model.CatalogListenerDefinition
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6000_09: BaseUpgrade {

    constructor(con: Connection, params: HashMap<String, String>, ps: PrintStream): super(con, params, ps)

    override fun process() {

        val version = previousSemVer()

        if (version != null) {

            if (version < semVer("5.2.0")) {

                setInitialCatalogRevisions()

                generateCatalogListeners()
            }

        }

    }

    private
    fun setInitialCatalogRevisions() {

        out.println("Set initial catalog revisions.")

        jdbi.useHandle<Exception> {
            it.createUpdate("update iscatalog set revision = 1 where revision is null").execute()
        }
    }

    private
    fun generateCatalogListeners() {

        out.println("Generate catalog listeners.")

        // Jdbi's map mapper keys rows by lower-cased column labels by default, which is why the
        // loop below reads these aliases in lower case.
        val candidates = jdbi.withHandle<List<Map<String, Any>>, Exception> { it.createQuery("""
SELECT n.notifynum AS PROFILE_NAME, 
       c."CATALOG" AS CATALOG_NAME, 
       c.objectname AS CATALOG_OBJECT, 
       i.catalogid as CATALOGID, 
       i.ATTRIBUTENAME AS ATTRIBUTE_NAME  
FROM ISCATALOGATTRIBUTE i 
     JOIN ISCATALOG c ON i.CATALOGID = c.CATALOGID
     JOIN ISNOTIFY n ON n.notifyid = c.NOTIFYID
WHERE i.ATTRIBUTENAME LIKE '%.%'                """).mapToMap().list() }

        for (candidate in candidates) {

            val profileName     = candidate["profile_name"] as String
            val catalogName     = candidate["catalog_name"] as String
            val catalogObject   = candidate["catalog_object"] as String
            val catalogId       = candidate["catalogid"] as Long
            val attributeName   = candidate["attribute_name"] as String

            // For example, ASSET.DESCRIPTION splits into ASSET and DESCRIPTION; a value such as
            // A.B.C gives three parts and fails the size check.
            val relName = attributeName.split(".")

            if (relName.size == 2) {

                // The first part is looked up as a relationship name whose parent is the catalog's
                // object, and that row's child column gives the related object.
                val child = findRelationship(relName[0], catalogObject, "child")

                if (child != null) {

                    val naiveRelationshipName = findRelationship(catalogObject, child, "name")

                    val explicitRelationshipName = findRelationship("${profileName}_${catalogName}_${catalogObject}", child, "name")

                    // A relationship named after the catalog object wins over the
                    // profile_catalog_object name (for example P1_C1_ASSET); both are looked up
                    // with the child as parent.
                    val relationName = naiveRelationshipName ?: explicitRelationshipName

                    if (relationName != null) {

                        jdbi.useHandle<Exception> {
                            CatalogListenerDefinitionInstaller(it, driver, out).install(
                                CatalogListenerDefinition(
                                    catalogId,
                                    child,
                                    relationName,
                                    null
                                )
                            )
                        }
                    }
                }
            }
        }

    }

    private
    /**
     * Returns the given column of the first maxrelationship row matching name and parent, or null
     * when no row matches; attribute must be a lower-case column label such as child or name.
     */
    fun findRelationship(name: String, parent: String, attribute: String): String? {

        return jdbi.withHandle<String?, Exception> { it.createQuery("select * \nfrom maxrelationship \nwhere name = :name \n  and parent = :parent")
                    .bind("name", name)
                    .bind("parent", parent)
                    .mapToMap()
                    .findFirst()
                    .let {
                        if (it.isPresent) { it.get()[attribute] as String }
                        else null
                    } }
    }

}
