/*
 * Installs, updates, validates and removes one application definition in the MAXAPPS,
 * MAXPRESENTATION and MAXMENU tables, delegating its signature options and its APPMENU, APPTOOL
 * and SEARCHMENU menus to child installers. Every child installer is built with the same handle,
 * driver, output stream and parent definition, so all writes go through the caller's database
 * handle and every progress message goes to the same stream. The application row comes first, then
 * signature options, the module menu entry, the three menu kinds and finally the presentation XML.
 * validate gathers the errors of each child installer into this installer's own validationErrors
 * list.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.ApplicationDefinition
import org.jdbi.v3.core.Handle
import java.io.PrintStream

class ApplicationDefinitionInstaller(handle: Handle, driver: BaseDriver, out: PrintStream) : BaseDefinitionInstaller<ApplicationDefinition>(handle, driver, out) {
    override fun install(definition: ApplicationDefinition) {
        // The inherited install runs before any child installer, so the application record is
        // handled before its sigoptions, menus and presentation are written.
        super.install(definition)
        SigoptionDefinitionInstaller(handle, driver, out, definition).install(definition.sigoptions)
        // Placing the app in its module's menu comes before the application's own menus are
        // installed.
        installModuleMenu(definition)
        MenuDefinitionInstaller(handle, driver, out, definition, "APPMENU").install(definition.appMenus)
        MenuDefinitionInstaller(handle, driver, out, definition, "APPTOOL").install(definition.toolMenus)
        MenuDefinitionInstaller(handle, driver, out, definition, "SEARCHMENU").install(definition.searchMenus)

        installPresentation(definition)
    }

    override fun drop(definition: ApplicationDefinition) {
        // Deletes are keyed only by the app code, so a missing application just affects zero rows;
        // the module-menu delete matches the same rows that deleteMenu("MODULE", "APP", app)
        // removes during install.
        out.println("Removing application ${definition.app}.")
        handle.createUpdate("delete from maxapps where app = :app").bind("app", definition.app).execute()
        handle.createUpdate("delete from maxpresentation where app = :app").bind("app", definition.app).execute()
        handle.createUpdate("delete from maxlabels where app = :app").bind("app", definition.app).execute()
        handle.createUpdate("delete from maxmenu where menutype = 'MODULE' and elementtype = 'APP' and keyvalue = :app").bind("app", definition.app).execute()
        // Child records go through their own installers' dropAllForApplication, keyed by the
        // definition each installer receives.
        SigoptionDefinitionInstaller(handle, driver, out, definition).dropAllForApplication()
        MenuDefinitionInstaller(handle, driver, out, definition, "APPMENU").dropAllForApplication()
        MenuDefinitionInstaller(handle, driver, out, definition, "APPTOOL").dropAllForApplication()
        MenuDefinitionInstaller(handle, driver, out, definition, "SEARCHMENU").dropAllForApplication()
    }

    override fun validate(definition: ApplicationDefinition) {
        // The app code, apptype, originalapp, custapptype, main table and module all go through
        // the same uppercase check, each with its own message naming the application.
        definition.app.validateUppercase { "Application ${definition.app}: The app ${definition.app} must be uppercase." }

        definition.appType.validateUppercase {
            "Application ${definition.app}: The apptype ${definition.appType} must be uppercase."
        }
        definition.originalapp.validateUppercase {
            "Application ${definition.app}: The originalapp ${definition.originalapp} must be uppercase."
        }
        definition.custAppType.validateUppercase {
            "Application ${definition.app}:The custapptype ${definition.custAppType} must be uppercase."
        }
        definition.maintbname.validateUppercase {
            "Application ${definition.app}: The maintbname ${definition.maintbname} must be uppercase."
        }
        definition.module.validateUppercase {
            "Application ${definition.app}: The module ${definition.module} must be uppercase."
        }

        // The presentation file is looked up as a classpath resource relative to this class; a
        // missing file is only recorded here, whereas installPresentation throws for it.
        val presentationUrl = this.javaClass.getResource(definition.presentationFile)
        if (presentationUrl == null) {
            validationErrors.add("Application ${definition.app}: Unable to find presentation file ${definition.presentationFile}.")
        }

        // Each child validator keeps its own error list, and that list is copied into this
        // installer's validationErrors so the caller sees a single combined result.
        val menuInstaller = MenuDefinitionInstaller(handle, driver, out, definition, "APPMENU")
        menuInstaller.validate(definition.appMenus)
        validationErrors.addAll(menuInstaller.validationErrors)

        val toolMenuInstaller = MenuDefinitionInstaller(handle, driver, out, definition, "APPTOOL")
        toolMenuInstaller.validate(definition.toolMenus)
        validationErrors.addAll(toolMenuInstaller.validationErrors)

        val searchMenuInstaller = MenuDefinitionInstaller(handle, driver, out, definition, "SEARCHMENU")
        searchMenuInstaller.validate(definition.searchMenus)
        validationErrors.addAll(searchMenuInstaller.validationErrors)

        val sigoptionInstaller = SigoptionDefinitionInstaller(handle, driver, out, definition)
        sigoptionInstaller.validate(definition.sigoptions)
        validationErrors.addAll(sigoptionInstaller.validationErrors)
    }

    override fun recordExists(definition: ApplicationDefinition): Boolean {
        // Existence is decided by the APP key in MAXAPPS alone.
        return driver.recordExists(handle, "MAXAPPS", "APP" to definition.app)
    }

    override fun installDefinition(definition: ApplicationDefinition) {
        out.println("Installing application ${definition.app}.")
        // Both fragments stay empty unless the column exists; each starts with a comma so it can
        // be appended straight after langcode and after its parameter.
        var skipnavColumn = ""
        var skipnavParameter = ""
        // The skipnavigation column only exists in some database versions
        if (driver.tableColumnExists(handle, "MAXAPPS", "SKIPNAVIGATION")) {
            skipnavColumn = ", skipnavigation"
            skipnavParameter = ", :skipnavigation"
        }

        // ismobile, lockenabled and hasld are fixed at 0 and langcode at 'EN'; the primary key
        // comes from the driver's MAXAPPSID sequence, and custapptype is passed through
        // getSynonymDomainValue for the CUSTAPPTYPE domain rather than stored as given.
        handle.createUpdate(
            """
            insert into maxapps (app, description, apptype, restrictions, orderby, originalapp, custapptype, maintbname, maxappsid, ismobile, lockenabled, hasld, langcode $skipnavColumn)
            values (:app, :description, :apptype, :restrictions, :orderby, :originalapp, :custapptype, :maintbname, :rowid, 0, 0, 0, 'EN' $skipnavParameter)
        """.trimIndent()
        )
            .bind("app", definition.app)
            .bind("description", definition.description)
            .bind("apptype", definition.appType)
            .bind("restrictions", definition.restrictions)
            .bind("orderby", definition.orderby)
            .bind("originalapp", definition.originalapp)
            .bind("custapptype", getSynonymDomainValue(handle, "CUSTAPPTYPE", definition.custAppType))
            .bind("maintbname", definition.maintbname)
            .bind("rowid", driver.nextSequence(handle, "MAXAPPS", "MAXAPPSID"))
            .bind("skipnavigation", definition.skipNavigation)
            .execute();
    }

    override fun updateDefinition(definition: ApplicationDefinition) {
        // As in installDefinition, skipnavigation is only written when MAXAPPS has that column;
        // the fragment lands after maintbname, which has no trailing comma of its own.
        var skipnavpart = ""
        if (driver.tableColumnExists(handle, "MAXAPPS", "SKIPNAVIGATION")) {
            skipnavpart = ", skipnavigation = :skipnavigation"
        }
        out.println("Updating application ${definition.app}.")
        handle.createUpdate(
            """
            update maxapps
            set description = :description, 
                apptype = :apptype, 
                restrictions = :restrictions, 
                orderby = :orderby, 
                originalapp = :originalapp, 
                custapptype = :custapptype, 
                maintbname = :maintbname 
                $skipnavpart
            where app = :app
        """.trimIndent()
        )
            .bind("description", definition.description)
            .bind("apptype", definition.appType)
            .bind("restrictions", definition.restrictions)
            .bind("orderby", definition.orderby)
            .bind("originalapp", definition.originalapp)
            .bind("custapptype", getSynonymDomainValue(handle, "CUSTAPPTYPE", definition.custAppType))
            .bind("maintbname", definition.maintbname)
            .bind("app", definition.app)
            .bind("skipnavigation", definition.skipNavigation)
            .execute();
    }

    fun installPresentation(definition: ApplicationDefinition) {
        // An empty presentation file name skips this step entirely, leaving any existing
        // MAXPRESENTATION row untouched.
        if (definition.presentationFile.isNotEmpty()) {
            val presentationFileName = definition.presentationFile

            val presentationUrl = this.javaClass.getResource(presentationFileName)
            if (presentationUrl == null) {
                // Unlike validate, install fails hard here, so an unvalidated definition with a
                // wrong path stops the run at this point.
                throw IllegalStateException("Unable to find presentation file ${presentationFileName}.")
            }
            // The whole resource is read into memory and decoded as UTF-8 before it is bound as
            // the presentation text.
            val presentationXml = presentationUrl.readBytes().toString(Charsets.UTF_8)

            // Acts as an upsert: the existing row keeps its id and only its XML is replaced, while
            // a new row draws its id from the MAXPRESENTATIONID sequence.
            if (driver.recordExists(handle, "MAXPRESENTATION", "APP" to definition.app)) {
                handle.createUpdate("update maxpresentation set presentation = :xml where app = :app")
                    .bind("app", definition.app)
                    .bind("xml", presentationXml)
                    .execute();
            } else {
                handle.createUpdate("insert into maxpresentation (app, presentation, maxpresentationid) values (:app, :xml, :rowid)")
                    .bind("app", definition.app)
                    .bind("xml", presentationXml)
                    .bind("rowid", driver.nextSequence(handle, "MAXPRESENTATION", "MAXPRESENTATIONID"))
                    .execute();
            }
        }
    }

    private fun installModuleMenu(definition: ApplicationDefinition) {
        // With no module, no module-menu row is written or removed.
        if (definition.module != null) {
            // Any earlier APP entry for this app is removed first, across all modules, so
            // reinstalling moves the entry instead of duplicating it.
            deleteMenu("MODULE", "APP", definition.app)
            if (definition.headerMenu != null) {
                // findOne returns an empty Optional when the header is not yet in the module and
                // throws when more than one row matches.
                val headerPosition = handle.createQuery("select position \n" +
                        "from maxmenu \n" +
                        "where menutype=:menutype \n" +
                        "  and moduleapp=:moduleapp \n" +
                        "  and elementtype=:elementtype \n" +
                        "  and keyvalue=:keyvalue")
                    .bind("menutype", "MODULE")
                    .bind("moduleapp", definition.module)
                    .bind("elementtype", definition.headerMenu.elementtype)
                    .bind("keyvalue", definition.headerMenu.keyvalue)
                    .mapTo(Int::class.javaObjectType)
                    .findOne()
                if (headerPosition.isPresent == true) {
                    // An existing header shares its position with the app, which then gets the
                    // next free subposition under it.
                    insertMenu("MODULE", definition.module, headerPosition.get(), "APP", definition.app, null)
                } else {
                    // For a missing header, one new position is taken and used twice: the header
                    // is inserted first and the app second, so with no rows at that position the
                    // header gets subposition 0 and the app gets 10.
                    val position = nextMenuPosition()
                    insertMenu(
                        "MODULE",
                        definition.module,
                        position,
                        definition.headerMenu.elementtype,
                        definition.headerMenu.keyvalue,
                        definition.headerMenu.headerdescription)
                    insertMenu("MODULE", definition.module, position, "APP", definition.app, null)
                }
            } else {
                // Without a header, the app gets a position of its own after every existing menu
                // entry.
                insertMenu("MODULE", definition.module, nextMenuPosition(), "APP", definition.app, null)
            }
        }
    }

    private fun nextMenuPosition(): Int {
        // The maximum is taken over the whole MAXMENU table, not just this module, so the new
        // position lies after every menu entry; for example, a highest position of 1200 gives
        // 1300.
        return handle.createQuery("select max(position)+100 from maxmenu")
            .mapTo(Int::class.java)
            .one()
    }

    private fun nextMenuSubposition(menuType: String, moduleApp: String, position: Int): Int {
        // coalesce turns an empty match into 0, so the first entry at a position gets 0 and later
        // ones step by 10; for example, existing subpositions 0 and 10 give 20.
        return handle.createQuery("select coalesce(max(subposition)+10, 0) \n" +
                "from maxmenu \n" +
                "where menutype = :menutype\n" +
                "  and moduleapp = :moduleapp\n" +
                "  and position = :position")
            .bind("menutype", menuType)
            .bind("moduleapp", moduleApp)
            .bind("position", position)
            .mapTo(Int::class.java)
            .one()
    }

    private fun insertMenu(menuType: String, moduleApp: String, position: Int, elementType: String, keyValue: String, headerDescription: String?) {
        // The subposition and row id are computed while the insert is bound, so entries at one
        // position are numbered in the order they are inserted; every entry is made visible.
        handle.createUpdate("insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, visible, maxmenuid)\n" +
                "values (:menutype, :moduleapp, :position, :subposition, :elementtype, :keyvalue, :headerdescription, 1, :rowid)")
            .bind("menutype", menuType)
            .bind("moduleapp", moduleApp)
            .bind("position", position)
            .bind("subposition", nextMenuSubposition(menuType, moduleApp, position))
            .bind("elementtype", elementType)
            .bind("keyvalue", keyValue)
            .bind("headerdescription", headerDescription)
            .bind("rowid", driver.nextSequence(handle, "MAXMENU", "MAXMENUID"))
            .execute()
    }

    private fun deleteMenu(menuType: String, elementType: String, keyValue: String) {
        // The delete is not limited by moduleapp, so matching entries are removed from every
        // module.
        handle.createUpdate("delete from maxmenu \n" +
                "where menutype=:menutype \n" +
                "  and elementtype=:elementtype \n" +
                "  and keyvalue=:keyvalue")
            .bind("menutype", menuType)
            .bind("elementtype", elementType)
            .bind("keyvalue", keyValue)
            .execute()
    }
}
