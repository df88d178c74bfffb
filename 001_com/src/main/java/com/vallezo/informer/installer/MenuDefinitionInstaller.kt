/*
 * Keeps the maxmenu rows of one application and one menu type in step with a list of menu
 * definitions, and reads them back as a tree. Installing deletes all rows for that application and
 * menu type, then inserts one row per flattened entry, so each install fully replaces the stored
 * menu. Flattening numbers top-level items by position in steps of 10 and numbers their submenu
 * items by subposition under the same position. Loading reverses this: the lowest subposition at a
 * position is the parent, and higher subpositions at that position are its children.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.ApplicationDefinition
import java.io.PrintStream
import org.jdbi.v3.core.Handle

/**
 * Every statement below filters or writes by both applicationDefinition.app and menuType, so one
 * installer touches only a single menu type of one application.
 */
class MenuDefinitionInstaller(handle: Handle,
                              driver: BaseDriver,
                              out: PrintStream,
                              private val applicationDefinition: ApplicationDefinition,
                              private val menuType: String): BaseDefinitionInstaller<ApplicationDefinition.MenuDefinition>(handle, driver, out) {

    override fun install(definitions: List<ApplicationDefinition.MenuDefinition>?) {
        out.println("Installing menus for ${applicationDefinition.app}.")
        // The delete runs before any insert, and it also runs when definitions is null, so a null
        // list leaves the application with no menus of this type.
        handle.createUpdate("delete from maxmenu where moduleapp = :app and menutype = :menutype")
                .bind("app", applicationDefinition.app)
                .bind("menutype", menuType)
                .execute()
        if (definitions != null) {
            // Each flattened entry gets a fresh key from driver.nextSequence, with one call per
            // row. Visibility is stored as an int through booleanToInt, and tabdisplay is mapped
            // through the TABDISPLAY synonym domain before it is bound.
            flattenMenus(definitions).forEach{ menu ->
                handle.createUpdate("""
                        insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, url, visible, image, accesskey, tabdisplay, maxmenuid)
                        values (:menutype, :moduleapp, :position, :subposition, :elementtype, :keyvalue, :headerdescription, :url, :visible, :image, :accesskey, :tabdisplay, :rowid)
                    """.trimIndent())
                        .bind("menutype", menuType)
                        .bind("moduleapp", applicationDefinition.app)
                        .bind("position", menu.position)
                        .bind("subposition", menu.subposition)
                        .bind("elementtype", menu.params.elementtype)
                        .bind("keyvalue", menu.params.keyvalue)
                        .bind("headerdescription", menu.params.headerdescription)
                        .bind("url", menu.params.url)
                        .bind("visible", booleanToInt(menu.params.isVisible))
                        .bind("image", menu.params.image)
                        .bind("tabdisplay", getSynonymDomainValue(handle, "TABDISPLAY", menu.params.tabdisplay))
                        .bind("accesskey", menu.params.accesskey)
                        .bind("rowid", driver.nextSequence(handle, "MAXMENU", "MAXMENUID"))
                        .execute()
            }
        }
    }

    override fun install(definition: ApplicationDefinition.MenuDefinition) {
        // Menus are only installed as a whole list, because positions depend on each item's place
        // among its siblings.
        throw IllegalStateException("install cannot be called for an individual menu definition.")
    }

    override fun drop(definition: ApplicationDefinition.MenuDefinition) {
        // Only rows matching both elementtype and keyvalue are deleted. Submenu rows at the same
        // position keep their own key values, so they are not removed with their parent.
        out.println("Removing menu ${applicationDefinition.app}.${definition.keyvalue}.")
        handle.createUpdate("""delete from maxmenu 
            where moduleapp = :app
              and menutype = :menutype
              and elementtype = :elementtype
              and keyvalue = :keyvalue""")
                .bind("app", applicationDefinition.app)
                .bind("menutype", menuType)
                .bind("elementtype", definition.elementtype)
                .bind("keyvalue", definition.keyvalue)
                .execute()
    }

    /**
     * This is the same delete that opens install, without inserting anything afterwards.
     */
    fun dropAllForApplication() {
        out.println("Removing menu for application ${applicationDefinition.app}.")
        handle.createUpdate("""delete from maxmenu where moduleapp = :app and menutype = :menutype""")
                .bind("app", applicationDefinition.app)
                .bind("menutype", menuType)
                .execute()
    }

    override fun validate(definition: ApplicationDefinition.MenuDefinition) {
        validateUppercase(definition.elementtype) {"Menu ${applicationDefinition.app}.${definition.keyvalue}: The elementtype ${definition.elementtype} must be uppercase."}
        validateUppercase(definition.keyvalue) {"Menu ${applicationDefinition.app}.${definition.keyvalue}: The keyvalue must be uppercase."}
        validateUppercase(definition.tabdisplay) {"Menu ${applicationDefinition.app}.${definition.keyvalue}: The tabdisplay ${definition.tabdisplay} must be uppercase."}
        // Submenu items become rows of their own, so they are checked as well.
        validate(definition.subMenu)
    }

    /**
     * Top-level items get subposition 0 and children count up from 10. For example, [A with
     * children A1, A2; B] yields A(10,0), A1(10,10), A2(10,20), B(20,0).
     */
    private fun flattenMenus(definitions: List<ApplicationDefinition.MenuDefinition>): List<MenuEntry> {
        var position = 0
        var subposition = 0
        val menuEntries = ArrayList<MenuEntry>()
        definitions.forEach{ menuItem ->
            position += 10
            // Resetting here restarts child numbering under each new position, so children of B
            // would start again at 10.
            subposition = 0
            menuEntries.add(MenuEntry(menuType, applicationDefinition.app, position, subposition, menuItem))
            menuItem.subMenu.forEach{ subMenuItem ->
                subposition += 10
                menuEntries.add(MenuEntry(menuType, applicationDefinition.app, position, subposition, subMenuItem))
            }
        }
        return menuEntries
    }

    /**
     * The per-record hooks throw unconditionally, because all inserting and deleting is done
     * directly by install and drop.
     */
    protected override fun recordExists(definition: ApplicationDefinition.MenuDefinition): Boolean {
        throw IllegalStateException("Should not be called.")
    }

    protected override fun installDefinition(definition: ApplicationDefinition.MenuDefinition) {
        throw IllegalStateException("Should not be called.")
    }

    protected override fun updateDefinition(definition: ApplicationDefinition.MenuDefinition) {
        throw IllegalStateException("Should not be called.")
    }

    // Top-level entries are the rows with the lowest subposition at their position.
    fun loadFromDatabase(): List<ApplicationDefinition.MenuDefinition> {
        // NOT EXISTS keeps row a only when no row at the same application, menu type and position
        // has a smaller subposition. For rows (10,0), (10,10) and (20,0), only (10,0) and (20,0)
        // are returned. Each returned row then issues its own child query inside map.
        return handle.createQuery("""
            select * 
            from maxmenu a
            where menutype = :menutype 
              and moduleapp = :moduleapp 
              AND NOT EXISTS (SELECT * 
                              FROM maxmenu b 
                              WHERE a.moduleapp = b.moduleapp 
                                AND a.menutype = b.menutype 
                                AND a.POSITION = b.POSITION 
                                AND a.subposition > b.SUBPOSITION)
            order by position, subposition""".trimIndent())
                .bind("menutype", menuType)
                .bind("moduleapp", applicationDefinition.app)
                .map { rs, _ ->
                    ApplicationDefinition.MenuDefinition(
                            accesskey = rs.getString("accesskey"),
                            elementtype = rs.getString("elementtype"),
                            headerdescription = rs.getString("headerdescription"),
                            image = rs.getString("image"),
                            keyvalue = rs.getString("keyvalue"),
                            tabdisplay = rs.getString("tabdisplay"),
                            url = rs.getString("url"),
                            isVisible = rs.getInt("visible") == 1,
                            subMenu = loadFromDatabase(rs.getInt("position"), rs.getInt("subposition"))
                    )
                }
                .list()
    }

    /**
     * Children are rows at the parent's position with a higher subposition, ordered by
     * subposition. They are built without a subMenu argument, so nothing deeper is loaded from
     * here.
     */
    private fun loadFromDatabase(position: Int, subposition: Int): List<ApplicationDefinition.MenuDefinition> {
        return handle.createQuery("""
            select * 
            from maxmenu
            where menutype = :menutype 
              and moduleapp = :moduleapp
              and position = :position
              and subposition > :subposition
            order by position, subposition""".trimIndent())
                .bind("menutype", menuType)
                .bind("moduleapp", applicationDefinition.app)
                .bind("position", position)
                .bind("subposition", subposition)
                .map { rs, _ ->
                    ApplicationDefinition.MenuDefinition(
                            accesskey = rs.getString("accesskey"),
                            elementtype = rs.getString("elementtype"),
                            headerdescription = rs.getString("headerdescription"),
                            image = rs.getString("image"),
                            keyvalue = rs.getString("keyvalue"),
                            tabdisplay = rs.getString("tabdisplay"),
                            url = rs.getString("url"),
                            isVisible = rs.getInt("visible") == 1
                    )
                }
                .list()
    }

    /**
     * MenuEntry pairs a definition with the position and subposition that flattenMenus computed
     * for it. The insert reads only position, subposition and params; type and application are
     * bound from the installer itself.
     */
    private data class MenuEntry(val menuType: String,
                                 val moduleApp: String,
                                 val position: Int,
                                 val subposition: Int,
                                 val params: ApplicationDefinition.MenuDefinition)
}
