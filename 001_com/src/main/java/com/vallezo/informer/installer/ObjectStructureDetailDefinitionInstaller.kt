/*
 * Installs the detail rows of one object structure into maxintobjdetail. It also adds EXCLUDE rows
 * in maxintobjcols for the HASLD and LANGCODE attributes when the detail's object has them. The
 * owning structure is fixed at construction and supplies the intobjectname for every query.
 * Details are never updated or removed one at a time: the list install deletes all details and
 * excluded columns of the structure, then inserts each detail in list order. Each insert derives
 * its objectid, parent link and hierarchy path from the rows inserted before it.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.ObjectStructureDefinition
import java.io.PrintStream
import java.util.Date
import org.jdbi.v3.core.Handle

class ObjectStructureDetailDefinitionInstaller(handle: Handle, driver: BaseDriver, out: PrintStream,
                                               private val objectStructureDefinition: ObjectStructureDefinition):
        BaseDefinitionInstaller<ObjectStructureDefinition.ObjectStructureDetailDefinition>(handle, driver, out) {
    /**
     * A null list does nothing at all, not even the delete, and an empty list only deletes. List
     * order matters because each insert numbers itself after the previous ones and looks up its
     * parent among rows already inserted. A parent must therefore appear before its children.
     */
    override fun install(definitions: List<ObjectStructureDefinition.ObjectStructureDetailDefinition>?) {
        definitions?.apply {
            dropAllForObjectStructure()
            forEach { definition -> install(definition) }
        }
    }

    /**
     * Drop and update of a single detail both throw, so details change only by replacing the whole
     * list.
     */
    override fun drop(definition: ObjectStructureDefinition.ObjectStructureDetailDefinition) {
        throw IllegalStateException("${objectStructureDefinition.intObjectName}.${definition.objName}: Remove is not supported")
    }

    override fun validate(definition: ObjectStructureDefinition.ObjectStructureDetailDefinition) {
        validateUppercase(definition.objName) {
            "Object Structure Detail ${objectStructureDefinition.intObjectName}.${definition.objName}: Object name must be uppercase."
        }

        validateUppercase(definition.parentObjName) {
            "Object Structure Detail ${objectStructureDefinition.intObjectName}.${definition.objName}: Parent object name ${definition.parentObjName} must be uppercase."
        }

        validateUppercase(definition.relation) {
            "Object Structure Detail ${objectStructureDefinition.intObjectName}.${definition.objName}: Relation ${definition.relation} must be uppercase."
        }
    }

    override fun updateDefinition(definition: ObjectStructureDefinition.ObjectStructureDetailDefinition) {
        throw IllegalStateException("${objectStructureDefinition.intObjectName}.${definition.objName}: Update is not supported")
    }

    override fun installDefinition(definition: ObjectStructureDefinition.ObjectStructureDetailDefinition) {
        out.println("Installing object structure detail ${objectStructureDefinition.intObjectName}.${definition.objName}.")
        // Computes the next objectid within this structure. The coalesce turns an empty result
        // into 1, so after the delete the first detail gets 1, the next gets 2, and so on. The
        // same number is reused as processorder.
        val objectId: Int = handle.createQuery("""
                select coalesce(max(objectid)+1, 1) 
                from maxintobjdetail 
                where intobjectname = :intobject""".trimIndent())
            .bind("intobject", objectStructureDefinition.intObjectName)
            .mapTo(Int::class.java)
            .one()

        // findOne gives an empty result when no row of this structure has the parent's name. This
        // includes a null parentObjName, since a comparison with null matches nothing. The detail
        // is then stored with no parent and a path of just its own name.
        val parentDetails = handle.createQuery("""
            select objectid, hierarchypath 
            from maxintobjdetail
            where intobjectname = :intobject and objectname = :parentobject
        """.trimIndent()
        ).bind("intobject", objectStructureDefinition.intObjectName)
            .bind("parentobject", definition.parentObjName)
            .mapToMap()
            .findOne()

        // Example: details ROOT (no parent) and then LINE (parent ROOT). ROOT gets objectid 1,
        // parentobjid null, path ROOT and flags 0. LINE gets objectid 2, parentobjid 1, path
        // ROOT/LINE and flags 1.
        handle.createUpdate("""
            |insert into maxintobjdetail (intobjectname, objectname, relation, objectorder, processorder, userdefined, changeby, changedate, maxintobjdetailid, objectid, parentobjid, hierarchypath, description, altkey, excludeparentkey, deleteoncreate, propagateevent, invokeexecute, fdresource, skipkeyupdate, excludebydefault, licensenum)
            |values (:intobject, :object, :relation, :objectorder, :processorder, 1, 'MAXIMO', :changed, :rowid, :objectid, :parentobjid, :hierarchypath, null, null, :excludeparentkey, :deleteoncreate, :propagateevent, 0, null, 0, 0, null) """.trimMargin())
            .bind("intobject", objectStructureDefinition.intObjectName)
            .bind("object", definition.objName)
            .bind("relation", definition.relation)
            .bind("objectorder", definition.objectOrder)
            .bind("processorder", objectId)
            .bind("changed", Date())
            .bind("rowid", driver.nextSequence(handle,"MAXINTOBJDETAIL", "MAXINTOBJDETAILID"))
            .bind("objectid", objectId)
            .bind("parentobjid", if (parentDetails.isPresent) parentDetails.get()["objectid"] else null)
            .bind("hierarchypath", if (parentDetails.isPresent) "${parentDetails.get()["hierarchypath"]}/${definition.objName}"
                                    else definition.objName)
            // the first detail is the root object; all others are children of it
            .bind("excludeparentkey", if (objectId == 1) 0 else 1)
            .bind("deleteoncreate", if (objectId == 1) 0 else 1)
            .bind("propagateevent", if (objectId == 1) 0 else 1)
            .execute()

        // Each attribute is checked separately, so an object may get one, both or neither of these
        // EXCLUDE rows.
        installIntObjColsFor(definition, "HASLD")
        installIntObjColsFor(definition, "LANGCODE")
    }

    private fun installIntObjColsFor(definition: ObjectStructureDefinition.ObjectStructureDetailDefinition, attribute: String) {
        // Looks up the attribute in maxattributecfg for the detail's object. Only whether a row
        // exists is used, not its value.
        val hasAttribute = handle.createQuery("""
            select 1 
            from maxattributecfg 
            where objectname=:objectname and attributename=:attribute""".trimIndent())
            .bind("objectname", definition.objName)
            .bind("attribute", attribute)
            .mapTo(Int::class.java)
            .findOne()

        if (hasAttribute.isPresent) {
            handle.createUpdate("""
            insert into maxintobjcols (intobjectname, objectname, name, intobjfldtype, changeby, changedate, maxintobjcolsid)
            values (:intobject, :object, :field, 'EXCLUDE', 'MAXIMO', :changed, :rowid)""".trimIndent())
                .bind("intobject", objectStructureDefinition.intObjectName)
                .bind("object", definition.objName)
                .bind("field", attribute)
                .bind("changed", Date())
                .bind("rowid", driver.nextSequence(handle,"MAXINTOBJCOLS", "MAXINTOBJCOLSID"))
                .execute()
        }
    }

    /**
     * A detail is identified by the pair of structure name and object name.
     */
    override fun recordExists(definition: ObjectStructureDefinition.ObjectStructureDetailDefinition): Boolean {
       return driver.recordExists(handle, "MAXINTOBJDETAIL",
               Pair("INTOBJECTNAME", objectStructureDefinition.intObjectName),
       Pair("OBJECTNAME", definition.objName))
    }

    /**
     * Public so the parent installer can clear details on drop. It removes both the detail rows
     * and the excluded-column rows for this structure's name and leaves other structures
     * untouched.
     */
    fun dropAllForObjectStructure() {
        out.println("Removing all object structure details for ${objectStructureDefinition.intObjectName}.")
        handle.createUpdate("""
            delete from maxintobjdetail where intobjectname=:intobject
        """.trimIndent())
            .bind("intobject", objectStructureDefinition.intObjectName)
            .execute()
        handle.createUpdate("""
            delete from maxintobjcols where intobjectname=:intobject
        """.trimIndent())
            .bind("intobject", objectStructureDefinition.intObjectName)
            .execute()
    }
}
