/*
 * Writes web service definitions into the maxwsregistry table through the JDBI handle, keyed by
 * the wsname column for every update, delete and lookup. Each operation first prints a progress
 * line to the output stream, then runs one statement. New row ids and the existence check come
 * from the driver.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.WebServiceDefinition
import org.jdbi.v3.core.Handle
import java.io.PrintStream
import java.util.Date

class WebServiceDefinitionInstaller(
    handle: Handle,
    driver: BaseDriver,
    out: PrintStream) :
    BaseDefinitionInstaller<WebServiceDefinition>(handle, driver, out) {

    /**
     * Deletes every registry row whose wsname equals the definition name; if no row matches,
     * nothing is deleted and no error is raised.
     */
    override fun drop(definition: WebServiceDefinition) {
        out.println("Removing Web Service ${definition.name}.")
        this.handle.createUpdate("""delete from maxwsregistry where wsname = :name""")
            .bind("name", definition.name)
            .execute()
    }

    /**
     * Accepts every definition without checks, so no input is rejected before it is installed or
     * updated.
     */
    override fun validate(definition: WebServiceDefinition) {
        // Nothing to do here...
    }

    override fun updateDefinition(definition: WebServiceDefinition) {
        out.println("Updating Web Service ${definition.name}.")
        // The single sourcename value fills both the sourceName and servicename columns, the
        // change date is the current time, and the row is found by wsname.
        this.handle.createUpdate("""
update maxwsregistry
   set description = :description,
       source = :source,
       sourceName = :sourcename,
       servicename = :sourcename,
       issynchronous = :synchronous,
       classname = :classname,
       changeby = 'MAXIMO',
       changedate = :changed
where wsname = :name""")
            .bind("description", definition.description)
            .bind("source", definition.sourceType.source)
            .bind("classname", definition.sourceType.className)
            .bind("sourcename", definition.sourceName)
            .bind("synchronous", booleanToInt(definition.isSynchronous))
            .bind("changed", Date())
            .bind("name", definition.name)
            .execute()
    }

    override fun installDefinition(definition: WebServiceDefinition) {
        out.println("Installing Web Service ${definition.name}.")
        // Besides the bound fields, a new row gets fixed values: language EN, deployed and
        // user-defined set to 1, SOAP11, JAXWS, and a null extsysname.
        this.handle.createUpdate("""
insert into maxwsregistry (maxwsregistryid, wsname, description, langcode, source, sourcename, servicename, extsysname, issynchronous, isdeployed, changeby, changedate, userdefined, hasld, classname, soapversion, depltype)
values (:rowid, :name, :description, 'EN', :source, :sourcename, :sourcename, null, :synchronous, 1, 'MAXIMO', :changed, 1, 0, :classname, 'SOAP11', 'JAXWS')""")
            .bind("rowid", this.driver.nextSequence(handle, "MAXWSREGISTRY", "MAXWSREGISTRYID"))
            .bind("name", definition.name)
            .bind("description", definition.description)
            .bind("source", definition.sourceType.source)
            .bind("classname", definition.sourceType.className)
            .bind("sourcename", definition.sourceName)
            .bind("synchronous", booleanToInt(definition.isSynchronous))
            .bind("changed", Date())
            .execute()
    }

    override fun recordExists(definition: WebServiceDefinition): Boolean {
        // Checks for a MAXWSREGISTRY row whose WSNAME column matches the definition name.
        return driver.recordExists(handle, "MAXWSREGISTRY", "WSNAME" to definition.name)
    }
}
