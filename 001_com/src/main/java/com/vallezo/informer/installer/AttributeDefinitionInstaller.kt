/*
 * Writes the configuration rows for the attributes of one object into maxattributecfg,
 * maxviewcolumncfg and maxobjectcfg through a JDBI handle, and adds rows to maxsequence and
 * autokey when an attribute names a sequence or an autokey. A persistent attribute is mirrored
 * onto the object's audit table when maxtablecfg names one. install chooses insert or update by
 * whether a maxattributecfg row already exists, and drop only flags rows; each then repeats the
 * step for the audit copy, whose attribute is a same-as reference back to the base attribute.
 * bindParameters fills the named parameters of both statements, first with defaults and then with
 * values taken from the data type, and maps the search type through a domain lookup that is
 * cached. After an update, the changed flags of the attribute, of its object and of every
 * attribute that copies it are set by comparing the row in maxattribute with the row in
 * maxattributecfg.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.AlphanumericAttrType
import com.vallezo.informer.installer.model.AttributeDefinition
import com.vallezo.informer.installer.model.ClobAttrType
import com.vallezo.informer.installer.model.DecimalAttrType
import com.vallezo.informer.installer.model.FixedAttrType
import com.vallezo.informer.installer.model.ForeignAttrType
import com.vallezo.informer.installer.model.ObjectDefinition
import com.vallezo.informer.installer.model.SearchType

import java.io.PrintStream
import java.sql.Types

import org.jdbi.v3.core.Handle
import org.jdbi.v3.core.statement.Update

/**
 * Works for the single object passed in, and appends to the caller's postponed list without
 * reading it. handle, driver and out go to the base installer and are used here as inherited
 * members.
 */
class AttributeDefinitionInstaller(
    handle: Handle,
    driver: BaseDriver,
    out: PrintStream,
    private val objectDefinition: ObjectDefinition,
    private val postponed: MutableList<Pair<ObjectDefinition, AttributeDefinition>>
) :
    BaseDefinitionInstaller<AttributeDefinition>(handle, driver, out) {

    /**
     * Records whether the SEARCHTYPE domain has a TEXT value. It stays null until mapSearchType
     * first runs, then keeps that answer for every later attribute this installer binds.
     */
    private var supportTextSearch: Boolean? = null

    override fun install(definition: AttributeDefinition) {
        // The audit table name is read again on every call. When the result is empty only the base
        // attribute is written; when a name is found, a persistent attribute is also written to
        // that table.
        val auditEnabled = handle.createQuery("select eaudittbname from maxtablecfg where tablename = :objectname")
            .bind("objectname", objectDefinition.objectName)
            .mapTo(String::class.java).findOne()
        when (val d = definition.dataType) {
            is ForeignAttrType -> if (!sameAsSatisfied(d)) {
                postponed.add(objectDefinition to definition)
            } else {
                // Insert or update is chosen by the existing config row for this object and
                // attribute name, so calling install twice with the same definition updates the
                // row rather than inserting it twice.
                if (driver.recordExists(handle, "MAXATTRIBUTECFG",
                        "OBJECTNAME" to objectDefinition.objectName,
                        "ATTRIBUTENAME" to definition.attribute
                    )
                ) {
                    updateAttribute(objectDefinition, definition)
                    if (definition.isPersistent && auditEnabled.isPresent) {
                        // The base attribute is written first so that the audit copy, which points
                        // back to it, finds its row in applySameAs and findSearchTypeForSameAs.
                        // Passing true skips sequence and autokey creation for the audit table.
                        updateAttribute(audit(auditEnabled.get(), objectDefinition), audit(definition), true)
                    }
                } else {
                    insertAttribute(objectDefinition, definition)
                    if (definition.isPersistent && auditEnabled.isPresent) {
                        insertAttribute(audit(auditEnabled.get(), objectDefinition), audit(definition), true)
                    }
                }
            }
            else -> {
                // Non-foreign types depend on no other attribute, so they take the same
                // insert-or-update path without the postponement check.
                if (driver.recordExists(handle, "MAXATTRIBUTECFG",
                        "OBJECTNAME" to objectDefinition.objectName,
                        "ATTRIBUTENAME" to definition.attribute
                    )
                ) {
                    updateAttribute(objectDefinition, definition)
                    if (definition.isPersistent && auditEnabled.isPresent) {
                        updateAttribute(audit(auditEnabled.get(), objectDefinition), audit(definition), true)
                    }
                } else {
                    insertAttribute(objectDefinition, definition)
                    if (definition.isPersistent && auditEnabled.isPresent) {
                        insertAttribute(audit(auditEnabled.get(), objectDefinition), audit(definition), true)
                    }
                }
            }
        }
    }

    override fun drop(definition: AttributeDefinition) {
        val auditEnabled = handle.createQuery("select eaudittbname from maxtablecfg where tablename = :objectname")
            .bind("objectname", objectDefinition.objectName)
            .mapTo(String::class.java).findOne()
        // The base attribute is flagged before its audit copy. A non-persistent attribute has no
        // audit copy, so only its own row is marked.
        dropAttribute(objectDefinition, definition)
        if (definition.isPersistent && auditEnabled.isPresent) {
            dropAttribute(audit(auditEnabled.get(), objectDefinition), audit(definition))
        }
    }

    override fun recordExists(definition: AttributeDefinition): Boolean {
        // This isn't used.
        return false
    }

    override fun installDefinition(definition: AttributeDefinition) {
        // This isn't used.
        throw IllegalStateException("This does nothing.")
    }

    override fun updateDefinition(definition: AttributeDefinition) {
        // This isn't used.
        throw IllegalStateException("This does nothing.")
    }

    private fun dropAttribute(objectDefinition: ObjectDefinition, definition: AttributeDefinition) {
        out.println("Removing attribute ${objectDefinition.objectName}.${definition.attribute}.")
        // Dropping only sets changed='R'. The row stays in maxattributecfg and no DELETE is
        // issued.
        handle.createUpdate(
            """update maxattributecfg 
set changed='R' 
where objectname=:objectname and attributename=:attributename"""
        )
            .bind("objectname", objectDefinition.objectName)
            .bind("attributename", definition.attribute)
            .execute()
        // A view also has a row for the column in maxviewcolumncfg, which is flagged the same way.
        if (objectDefinition.isView) {
            handle.createUpdate(
                """update maxviewcolumncfg 
set changed='R' 
where viewname=:viewname
   and viewcolumnname=:columnname"""
            )
                .bind("viewname", objectDefinition.objectName)
                .bind("columnname", definition.attribute)
                .execute()
        }
        // The object's flag moves to 'A' only from 'N', so an object that already carries another
        // flag keeps it.
        handle.createUpdate(
            """update maxobjectcfg 
set changed='A' 
where objectname=:objectname and changed='N'"""
        )
            .bind("objectname", objectDefinition.objectName)
            .execute()
        // Indexes that use this attribute are dropped through a new IndexDefinitionInstaller on
        // the same handle and object.
        IndexDefinitionInstaller(handle, driver, out, objectDefinition).dropAllForAttribute(definition)
    }

    /**
     * Calls drop for every attribute name listed for the object, including names already flagged
     * 'R'. The SQL that drop runs reads only the name from each built definition, while that
     * definition's default persistence flag decides whether an audit copy is flagged as well.
     */
    fun dropAllForObject() {
        out.println("Removing all attributes for ${objectDefinition.objectName}.")
        handle.createQuery("select attributename from maxattributecfg where objectname = :objectname")
            .bind("objectname", objectDefinition.objectName)
            .mapTo(String::class.java)
            .list()
            .map { AttributeDefinition(it, dataType = FixedAttrType("IGNORED")) }
            .forEach { drop(it) }
    }

    private fun insertAttribute(
        objectDefinition: ObjectDefinition,
        attributeDefinition: AttributeDefinition,
        auditTable: Boolean = false
    ) {
        out.println("Installing attribute ${objectDefinition.objectName}.${attributeDefinition.attribute}.")
        // Several values are written as literals rather than bound: eauditenabled and esigenabled
        // 0, userdefined 1, changed 'I', mlsupported and mlinuse 0, handlecolumnname and
        // textdirection null, extended 0.
        val update = handle.createUpdate(
            """insert into maxattributecfg (objectname, attributename, alias, autokeyname, attributeno, canautonum, classname, columnname, defaultvalue, domainid, eauditenabled, entityname, esigenabled, isldowner, ispositive, length, maxtype, mustbe, required, persistent, primarykeycolseq, remarks, sameasattribute, sameasobject, scale, title, userdefined, changed, searchtype, mlsupported, mlinuse, handlecolumnname, maxattributeid, restricted, localizable, textdirection, complexexpression, extended)
values (:objectname, :attributename, :alias, :autokeyname, :attributeno, :canautonum, :classname, :columnname, :defaultvalue, :domainid, 0, :entityname, 0, :isldowner, :ispositive, :length, :maxtype, :mustbe, :required, :persistent, :primarykeycolseq, :remarks, :sameasattribute, :sameasobject, :scale, :title, 1, 'I', :searchtype,  0, 0, null, :rowid, 0, :localizable, null, :complexexpression, 0)"""
        )
            .bind("rowid", driver.nextSequence(handle, "MAXATTRIBUTECFG", "MAXATTRIBUTEID"))
        // attributeno is computed here from the rows that already exist. For example, an object
        // whose attributes are numbered 1 to 7 gives the new row 8, and an object with no
        // attributes gives 1.
        bindParameters(update, objectDefinition, attributeDefinition)
        update.execute()
        if (objectDefinition.isView) {
            // For a view, the column is also registered in maxviewcolumncfg, pointing at the
            // column of the same name in the object given by extendsObject.
            handle.createUpdate(
                """insert into maxviewcolumncfg (viewname, viewcolumnname, samestorageas, tablename, tablecolumnname, changed, maxviewcolumnid)
values (:viewname, :viewcolumnname, null, :tablename, :tablecolumnname, 'I', :rowid)"""
            )
                .bind("viewname", objectDefinition.objectName)
                .bind("viewcolumnname", attributeDefinition.attribute)
                .bind("tablename", objectDefinition.extendsObject)
                .bind("tablecolumnname", attributeDefinition.attribute)
                .bind("rowid", driver.nextSequence(handle, "MAXVIEWCOLUMNCFG", "MAXVIEWCOLUMNID"))
                .execute()
        }
        // As on drop, the object is moved to 'A' only from 'N'.
        handle.createUpdate("update maxobjectcfg set changed = 'A' where objectname = :objectname and changed='N'")
            .bind("objectname", objectDefinition.objectName)
            .execute()
        // Sequence and autokey rows belong only to the base table. Audit copies pass
        // auditTable=true and skip them.
        if (!auditTable) {
            if (attributeDefinition.sequenceName != null) {
                createSequence(objectDefinition, attributeDefinition)
            }
            if (attributeDefinition.autoKey != null) {
                createAutoKey(attributeDefinition)
            }
        }
    }

    private fun updateAttribute(
        objectDefinition: ObjectDefinition,
        attributeDefinition: AttributeDefinition,
        auditTable: Boolean = false
    ) {
        out.println("Updating attribute ${objectDefinition.objectName}.${attributeDefinition.attribute}.")
        val update = handle.createUpdate(
            """update maxattributecfg
set objectname = :objectname, 
    attributename = :attributename,
    alias = :alias, 
    autokeyname = :autokeyname, 
    canautonum = :canautonum,
    classname = :classname, 
    columnname = :columnname, 
    defaultvalue = :defaultvalue, 
    domainid = :domainid,
    entityname = :entityname, 
    isldowner = :isldowner, 
    length = :length, 
    maxtype = :maxtype, 
    mustbe = :mustbe, 
    required = :required, 
    persistent = :persistent, 
    remarks = :remarks, 
    sameasattribute = :sameasattribute, 
    sameasobject = :sameasobject, 
    scale = :scale, 
    title = :title, 
    searchtype = :searchtype, 
    localizable = :localizable, 
    complexexpression = :complexexpression
where objectname = :objectname and attributename = :attributename  """
        )
        // attributeno is left out of the update, so an updated attribute keeps its number.
        bindParameters(update, objectDefinition, attributeDefinition)
        update.execute()
        // This runs after the update has executed, so the subselects in updateSameAs read the
        // attribute's new maxtype, length and scale.
        updateSameAs(objectDefinition.objectName, attributeDefinition.attribute)

        // Align changed field with updating easy changes vs forced
        val previousDetails = previousDetails(handle, objectDefinition.objectName, attributeDefinition.attribute)
        // The value from maxattribute is the applied one and the value from maxattributecfg is the
        // one just written.
        val currentDetails = currentDetails(handle, objectDefinition.objectName, attributeDefinition.attribute)
        // When the attribute has no applied row, previousDetails is empty, its maxtype is null and
        // the else branch runs. For example, a persistent ALN changed to INTEGER gives object 'M'
        // and attribute 'D', while an unchanged ALN gives 'A' for both.
        when {
            previousDetails["maxtype"] == currentDetails["maxtype"] -> {
                // For types other than BLOB and CLOB, both flags are 'A' when the attribute is
                // persistent and 'Y' when it isn't.
                if (previousDetails["maxtype"] != "BLOB" && previousDetails["maxtype"] != "CLOB") {
                    updateChange(
                        handle,
                        objectDefinition,
                        attributeDefinition,
                        if (attributeDefinition.isPersistent) "A" else "Y",
                        if (attributeDefinition.isPersistent) "A" else "Y"
                    )
                } else {
                    // For BLOB and CLOB, the attribute flag is 'A' only when required differs
                    // between the two tables, otherwise 'Y'. The object flag still follows
                    // persistence.
                    updateChange(
                        handle,
                        objectDefinition,
                        attributeDefinition,
                        if (attributeDefinition.isPersistent) "A" else "Y",
                        if (previousDetails["required"] != currentDetails["required"]) "A" else "Y"
                    )
                }
            }
            else -> {
                // A change of maxtype gives a persistent attribute 'M' on the object and 'D' on
                // the attribute. A non-persistent one still gets 'Y' for both.
                updateChange(
                    handle,
                    objectDefinition,
                    attributeDefinition,
                    if (attributeDefinition.isPersistent) "M" else "Y",
                    if (attributeDefinition.isPersistent) "D" else "Y"
                )
            }
        }
        if (!auditTable) {
            if (attributeDefinition.sequenceName != null) {
                createSequence(objectDefinition, attributeDefinition)
            }
            if (attributeDefinition.autoKey != null) {
                createAutoKey(attributeDefinition)
            }
        }
    }

    /**
     * Each check hands validateUppercase a message built in a lambda. Each message names the
     * object and the attribute so that a failing definition can be found.
     */
    override fun validate(definition: AttributeDefinition) {
        validateUppercase(definition.attribute) {
            "Attribute ${objectDefinition.objectName}.${definition.attribute}: " +
                    "The attribute must be uppercase."
        }
        validateUppercase(definition.column) {
            "Attribute ${objectDefinition.objectName}.${definition.attribute}: " +
                    "The column ${definition.column} must be uppercase."
        }
        validateUppercase(definition.domain) {
            "Attribute ${objectDefinition.objectName}.${definition.attribute}: " +
                    "The domain ${definition.domain} must be uppercase."
        }
        validateUppercase(definition.autoKey) {
            "Attribute ${objectDefinition.objectName}.${definition.attribute}: " +
                    "The autokey ${definition.autoKey} must be uppercase."
        }
        validateUppercase(definition.sequenceName) {
            "Attribute ${objectDefinition.objectName}.${definition.attribute}: " +
                    "The sequence ${definition.sequenceName} must be uppercase."
        }
        validateUppercase(definition.typeOfComplexExpression) {
            "Attribute ${objectDefinition.objectName}.${definition.attribute}: " +
                    "The type of complex expression ${definition.typeOfComplexExpression} " +
                    "must be uppercase."
        }
        // The target names of a foreign type are bound as sameasobject and sameasattribute and are
        // matched exactly against maxattributecfg, so they follow the same uppercase rule.
        when (definition.dataType) {
            is ForeignAttrType -> {
                validateUppercase(definition.dataType.objectName) {
                    "Attribute ${objectDefinition.objectName}.${definition.attribute}: " +
                            "The same as object ${definition.dataType.objectName} must be uppercase."
                }
                validateUppercase(definition.dataType.attrName) {
                    "Attribute ${objectDefinition.objectName}.${definition.attribute}: " +
                            "The same as attribute ${definition.dataType.attrName} " +
                            "must be uppercase."
                }
            }
            else -> {}
        }
        // Specific checks go here.
        when {
            // contentEquals compares string contents. Only a fixed LONGALN that is marked
            // persistent adds an error; a non-persistent LONGALN passes and keeps its TEXT search
            // type in bindParameters.
            definition.dataType is FixedAttrType && definition.dataType.maxType.contentEquals("LONGALN") && definition.isPersistent -> {
                validationErrors +=
                    "Attribute ${objectDefinition.objectName}.${definition.attribute}: LONGALN attributes cannot be " +
                            "persistent."
            }
        }
    }

    // Next attribute number for the object, starting at 1.
    private fun nextAttributeNumber(
        handle: Handle,
        objectName: String
    ) = handle.createQuery(
        """select coalesce(max(attributeno)+1, 1) 
from maxattributecfg 
where objectname = :objectname"""
    )
        .bind("objectname", objectName)
        .mapTo(Int::class.java).one()!!

    /**
     * Binds the target's maxtype, length, scale and mustbe over whatever was bound before.
     * Optional.get throws NoSuchElementException when the target row is missing, which install
     * avoids by checking the target or writing it first.
     */
    private fun applySameAs(
        handle: Handle,
        foreignAttrType: ForeignAttrType,
        update: Update
    ) {
        val sameAs = handle.createQuery(
            """select maxtype, length, scale, mustbe
from maxattributecfg 
where objectname = :objectname and attributename = :attributename"""
        )
            .bind("objectname", foreignAttrType.objectName)
            .bind("attributename", foreignAttrType.attrName)
            .mapToMap()
            .findOne()
        val sameAsRow = sameAs.get()
        update
            .bind("maxtype", sameAsRow["maxtype"])
            .bind("length", sameAsRow["length"])
            .bind("scale", sameAsRow["scale"])
            .bind("mustbe", sameAsRow["mustbe"])
    }

    // Default search type for the maxtype of the same-as attribute.
    private fun findSearchTypeForSameAs(
        handle: Handle,
        foreignAttrType: ForeignAttrType
    ): SearchType {
        val sameAs = handle.createQuery(
            """select maxtype
from maxattributecfg 
where objectname = :objectname and attributename = :attributename"""
        )
            .bind("objectname", foreignAttrType.objectName)
            .bind("attributename", foreignAttrType.attrName)
            .mapToMap()
            .findOne()
        // The cast assumes the target has a maxtype. Its value picks the search type, for example
        // DECIMAL gives EXACT, and a type not in the defaultSearchType table gives NONE.
        val maxType = sameAs.get()["maxtype"] as String
        return defaultSearchType(maxType)
    }

    /**
     * findFirst is present for any matching row, so one target row in maxattributecfg is enough to
     * satisfy the reference.
     */
    private fun sameAsSatisfied(foreignAttrType: ForeignAttrType): Boolean {
        val sameAs = handle.createQuery(
            """select 1 
from maxattributecfg 
where objectname = :objectname and attributename = :attributename"""
        )
            .bind("objectname", foreignAttrType.objectName)
            .bind("attributename", foreignAttrType.attrName)
            .mapTo(Int::class.java)
            .findFirst()
        return sameAs.isPresent
    }

    private fun audit(
        auditTableName: String,
        objectDefinition: ObjectDefinition
    ): ObjectDefinition {
        // The audit object keeps the base object's description, service and row-stamp setting
        // under the audit table's name. indexOf reads the installer's own object, so an audit copy
        // gets the base attribute's primary key position.
        return ObjectDefinition(
            auditTableName,
            objectDefinition.description,
            objectDefinition.service,
            addRowStamp = objectDefinition.addRowStamp
        )
    }

    private fun audit(
        definition: AttributeDefinition
    ): AttributeDefinition {
        // A non-foreign attribute becomes a same-as reference to itself on the base object, with
        // explicit search type NONE, so the audit column copies its type details. A foreign
        // attribute keeps its original target.
        val auditDataType = when (val dt = definition.dataType) {
            is ForeignAttrType -> dt
            else -> ForeignAttrType(this.objectDefinition.objectName, definition.attribute, SearchType.NONE)
        }
        // The arguments are positional and must follow the order of AttributeDefinition's
        // constructor.
        return AttributeDefinition(
            definition.attribute,
            definition.alias,
            definition.column,
            definition.description,
            definition.title,
            definition.isPersistent,
            auditDataType,
            definition.domain,
            definition.className,
            definition.defaultValue,
            definition.isRequired,
            definition.autoKey,
            definition.sequenceName,
            definition.isLocalizable,
            definition.typeOfComplexExpression
        )
    }

    /**
     * Binds every named parameter used by the insert and the update, so one call serves both
     * statements. Later bindings to the same name replace earlier ones, and the type switch below
     * relies on that.
     */
    private fun bindParameters(
        update: Update,
        objectDefinition: ObjectDefinition,
        attributeDefinition: AttributeDefinition
    ) {
        update
            .bind("objectname", objectDefinition.objectName)
            .bind("attributename", attributeDefinition.attribute)
            .bind("alias", attributeDefinition.alias ?: attributeDefinition.attribute)
            .bind("autokeyname", attributeDefinition.autoKey)
            .bind("attributeno", nextAttributeNumber(handle, objectDefinition.objectName))
            .bind("canautonum", if (attributeDefinition.canAutoNum) 1 else 0)
            .bind("classname", attributeDefinition.className)
            .bind(
                "columnname",
                if (attributeDefinition.isPersistent) {
                    // A non-persistent attribute gets no column name and no entity name. A
                    // persistent one uses its column, or the attribute name when no column is
                    // given.
                    attributeDefinition.column ?: attributeDefinition.attribute
                } else null
            )
            .bind("defaultvalue", attributeDefinition.defaultValue)
            .bind("domainid", attributeDefinition.domain)
            .bind("entityname", if (attributeDefinition.isPersistent) objectDefinition.objectName else null)
            .bind("isldowner", 0)
            .bind("ispositive", 0)
            .bindNull("length", Types.INTEGER)
            .bindNull("maxtype", Types.VARCHAR)
            .bindNull("mustbe", Types.INTEGER)
            .bind("required", if (attributeDefinition.isRequired) 1 else 0)
            .bind("persistent", if (attributeDefinition.isPersistent) 1 else 0)
            .bind("primarykeycolseq", indexOf(attributeDefinition.attribute))
            .bind("remarks", attributeDefinition.description ?: attributeDefinition.attribute)
            .bindNull("sameasattribute", Types.VARCHAR)
            .bindNull("sameasobject", Types.VARCHAR)
            .bind("scale", 0)
            .bind("title", attributeDefinition.title ?: attributeDefinition.attribute)
            .bindNull("searchtype", Types.VARCHAR)
            .bind("localizable", if (attributeDefinition.isLocalizable) 1 else 0)
            .bind("complexexpression", attributeDefinition.typeOfComplexExpression)

        // Type specific values replace the defaults bound above.
        var desiredSearchType: SearchType? = null
        // Set only for LONGALN, so that its search type survives the non-persistent reset below.
        var forceSearchType = false
        when (val dt = attributeDefinition.dataType) {
            is AlphanumericAttrType -> {
                desiredSearchType = dt.searchType
                // Uppercasing means a lowercase maxType in the definition is stored in uppercase.
                val maxType = dt.maxType.uppercase()
                update
                    .bind("maxtype", maxType)
                    .bind("length", dt.length)
                    .bind("mustbe", if (dt.mustBe) 1 else 0)
                    .bind("isldowner", if (dt.isLdOwner) 1 else 0)
            }
            is ClobAttrType -> {
                desiredSearchType = dt.searchType
                update
                    .bind("maxtype", "CLOB")
                update
                    .bind("length", "999999")
                update
                    .bind("mustbe", 0)
            }
            is DecimalAttrType -> {
                desiredSearchType = defaultSearchType("DECIMAL")
                update
                    .bind("maxtype", "DECIMAL")
                update
                    .bind("length", dt.length)
                update
                    .bind("scale", dt.precision)
                update
                    .bind("mustbe", dt.mustBe)
            }
            is FixedAttrType -> {
                // Each fixed maxtype listed here binds its own length and scale. Any other value
                // throws IllegalStateException before the statement executes, so no row is
                // written.
                when (dt.maxType) {
                    "DATETIME" -> {
                        desiredSearchType = defaultSearchType(dt.maxType)
                        update
                            .bind("maxtype", "DATETIME")
                            .bind("mustbe", if (dt.mustBe) 1 else 0)
                            .bind("length", 10)
                            .bind("scale", 0)
                    }
                    "YORN" -> {
                        // YORN forces required=1, whatever the definition says.
                        desiredSearchType = defaultSearchType(dt.maxType)
                        update
                            .bind("maxtype", "YORN")
                            .bind("mustbe", if (dt.mustBe) 1 else 0)
                            .bind("length", 1)
                            .bind("scale", 0)
                            .bind("required", 1)
                    }
                    "LONGALN" -> {
                        // LONGALN forces required=0 and turns on forceSearchType.
                        desiredSearchType = defaultSearchType(dt.maxType)
                        forceSearchType = true
                        update
                            .bind("maxtype", "LONGALN")
                            .bind("mustbe", if (dt.mustBe) 1 else 0)
                            .bind("length", 32000)
                            .bind("scale", 0)
                            .bind("required", 0)
                    }
                    "DATE" -> {
                        desiredSearchType = defaultSearchType(dt.maxType)
                        update
                            .bind("maxtype", "DATE")
                            .bind("mustbe", if (dt.mustBe) 1 else 0)
                            .bind("length", 4)
                            .bind("scale", 0)
                    }
                    "INTEGER" -> {
                        desiredSearchType = defaultSearchType(dt.maxType)
                        update
                            .bind("maxtype", "INTEGER")
                            .bind("mustbe", if (dt.mustBe) 1 else 0)
                            .bind("length", 12)
                            .bind("scale", 0)
                    }
                    "BIGINT" -> {
                        desiredSearchType = defaultSearchType(dt.maxType)
                        update
                            .bind("maxtype", "BIGINT")
                            .bind("mustbe", if (dt.mustBe) 1 else 0)
                            .bind("length", 19)
                            .bind("scale", 0)
                    }
                    "SMALLINT" -> {
                        desiredSearchType = defaultSearchType(dt.maxType)
                        update
                            .bind("maxtype", "SMALLINT")
                            .bind("mustbe", if (dt.mustBe) 1 else 0)
                            .bind("length", 10)
                            .bind("scale", 0)
                    }
                    "CRYPTO" -> {
                        desiredSearchType = defaultSearchType(dt.maxType)
                        update
                            .bind("maxtype", "CRYPTO")
                            .bind("mustbe", if (dt.mustBe) 1 else 0)
                            .bind("length", 2000)
                            .bind("scale", 0)
                    }
                    "BLOB" -> {
                        desiredSearchType = defaultSearchType(dt.maxType)
                        update
                            .bind("maxtype", "BLOB")
                            .bind("mustbe", if (dt.mustBe) 1 else 0)
                            .bind("length", 999999)
                            .bind("scale", 0)
                    }
                    else -> throw IllegalStateException("Unsupported maxtype ${dt.maxType}")
                }
            }
            is ForeignAttrType -> {
                // An explicit search type takes priority. Otherwise the search type comes from the
                // target's maxtype, for example an INTEGER target gives EXACT.
                desiredSearchType =
                    (if (dt.searchType == null) findSearchTypeForSameAs(handle, dt) else dt.searchType)
                update
                    .bind("sameasobject", dt.objectName)
                    .bind("sameasattribute", dt.attrName)
                applySameAs(handle, dt, update)
            }
        }
        // For example, a non-persistent DATE drops from EXACT to NONE, while a non-persistent
        // LONGALN keeps TEXT until mapSearchType runs.
        if (!attributeDefinition.isPersistent && !forceSearchType) {
            desiredSearchType = SearchType.NONE
        }
        update
            .bind(
                "searchtype",
                mapSearchType(
                    handle,
                    desiredSearchType!!
                ).name
            )
    }

    // This method synchronizes any attributes in other objects that use this attribute through "sameAsObject" and
    // "sameAsAttribute".
    private fun updateSameAs(objectName: String, attributeName: String) {
        // Only the rows that depend on this attribute are changed; the source row was written by
        // the caller.
        val columns = handle.createQuery(
            """select objectname, attributename, persistent
from maxattributecfg
where sameasobject = :objectname and sameasattribute=:attribute            """
        )
            .bind("objectname", objectName)
            .bind("attribute", attributeName)
            .mapToMap()
            .list()

        // Update columns
        columns.forEach {
            // The source's applied maxtype is compared with its pending one. A changed type flags
            // each persistent dependant 'D', an unchanged one flags it 'A', and a non-persistent
            // dependant gets 'Y' in both cases.
            val existingMaxType = previousDetails(handle, objectName, attributeName)["maxtype"] as String
            val currentMaxType = currentDetails(handle, objectName, attributeName)["maxtype"] as String
            val changed =
                if (existingMaxType == currentMaxType) {
                    if (it["persistent"] == 1) "A" else "Y"
                } else {
                    if (it["persistent"] == 1) "D" else "Y"
                }
            // The subselects read the source row just updated and copy its maxtype, length and
            // scale onto the dependant row.
            handle.createUpdate(
                """update maxattributecfg
   set maxtype=(select maxtype from maxattributecfg where objectname = :objectname and attributename = :attributename),
       length=(select length from maxattributecfg where objectname = :objectname and attributename = :attributename),
       scale=(select scale from maxattributecfg where objectname = :objectname and attributename = :attributename),
       changed=:changed
   where objectname=:sameasobject
     and attributename=:sameasattr"""
            )
                .bind("objectname", objectName)
                .bind("attributename", attributeName)
                .bind("sameasobject", it["objectname"])
                .bind("sameasattr", it["attributename"])
                .bind("changed", changed)
                .execute()
            // Each dependant's own object moves to 'A' only from 'N'.
            handle.createUpdate("update maxobjectcfg set changed='A' where objectname=:objectname and changed='N'")
                .bind("objectname", it["objectname"])
                .execute()

        }
    }

    /**
     * Returns the 1-based position of the attribute in primaryColumns. For example, [A, B] gives 2
     * for B, and an attribute that isn't a key column gives null, so primarykeycolseq is bound as
     * null.
     */
    private fun indexOf(attribute: String): Int? {
        val rc = objectDefinition.primaryColumns.indexOf(attribute)
        return if (rc < 0) null else rc + 1
    }

    /**
     * Adds a maxsequence row keyed by table name and attribute name only when none exists. An
     * existing row keeps its sequencename even if the definition names a different one.
     */
    private fun createSequence(objectDefinition: ObjectDefinition, attributeDefinition: AttributeDefinition) {
        val exists = handle.createQuery("select 1 from maxsequence where tbname=:objectname and name=:attributename")
            .bind("objectname", objectDefinition.objectName)
            .bind("attributename", attributeDefinition.attribute)
            .mapTo(Int::class.java).findOne()
        if (!exists.isPresent) {
            handle.createUpdate(
                """insert into maxsequence(tbname, name, maxreserved, sequencename, maxsequenceid)
values (:tbname, :name, 0, :sequencename, :rowid)"""
            )
                .bind("tbname", objectDefinition.objectName)
                .bind("name", attributeDefinition.attribute)
                .bind("sequencename", attributeDefinition.sequenceName)
                .bind("rowid", driver.nextSequence(handle, "MAXSEQUENCE", "MAXSEQUENCEID"))
                .execute()
        }
    }

    /**
     * Looks up the autokey by name only. When it is absent, inserts one with seed 1000, langcode
     * 'EN' and no org, site or set; an existing key of the same name is left as it is.
     */
    private fun createAutoKey(attributeDefinition: AttributeDefinition) {
        val exists = handle.createQuery("select 1 from autokey where autokeyname=:autokeyname")
            .bind("autokeyname", attributeDefinition.autoKey)
            .mapTo(Int::class.java).findOne()
        if (!exists.isPresent) {
            handle.createUpdate(
                """insert into autokey(prefix, seed, orgid, siteid, autokeyname, setid, langcode, autokeyid)
values (null, 1000, null, null, :autokeyname, null, 'EN', :rowid)"""
            )
                .bind("autokeyname", attributeDefinition.autoKey)
                .bind("rowid", driver.nextSequence(handle, "AUTOKEY", "AUTOKEYID"))
                .execute()
        }
    }

    /**
     * Maps the TEXT search type to WILDCARD when the SEARCHTYPE domain has no TEXT value.
     * The lookup is done once and cached.
     */
    private fun mapSearchType(handle: Handle, searchType: SearchType): SearchType {
        // The query runs at most once for each installer instance.
        if (supportTextSearch == null) {
            supportTextSearch = driver.recordExists(
                handle,
                "ALNDOMAIN",
                "DOMAINID" to "SEARCHTYPE",
                "VALUE" to "TEXT"
            )
        }
        // For example, when the domain has no TEXT value, TEXT becomes WILDCARD while EXACT and
        // NONE pass through. When TEXT is present, every value passes through unchanged.
        return if (supportTextSearch!! || searchType != SearchType.TEXT) {
            searchType
        } else {
            SearchType.WILDCARD
        }
    }

    /**
     * Any maxtype not listed here, such as ALN or CLOB, gives NONE.
     */
    private fun defaultSearchType(maxType: String): SearchType = mapOf(
        "BIGINT" to SearchType.EXACT,
        "YORN" to SearchType.EXACT,
        "LONGALN" to SearchType.TEXT,
        "BLOB" to SearchType.NONE,
        "DATETIME" to SearchType.EXACT,
        "INTEGER" to SearchType.EXACT,
        "SMALLINT" to SearchType.EXACT,
        "CRYPTO" to SearchType.NONE,
        "DATE" to SearchType.EXACT,
        "DECIMAL" to SearchType.EXACT
    ).getOrDefault(maxType, SearchType.NONE)

    /**
     * Reads maxattribute rather than maxattributecfg, giving the values from before the pending
     * change.
     */
    private fun previousDetails(
        handle: Handle,
        objectName: String,
        attributeName: String
    ) = handle.createQuery(
        """select maxtype, required
from maxattribute
where objectname = :objectName
  and attributename = :attributeName"""
    )
        .bind("objectName", objectName)
        .bind("attributeName", attributeName)
        .mapToMap()
        // An attribute whose configuration is not applied yet has no row here.
        .findOne().orElse(emptyMap())

    /**
     * one() throws when no row matches. Callers run it only after the attribute's row has been
     * written to maxattributecfg.
     */
    private fun currentDetails(
        handle: Handle,
        objectName: String,
        attributeName: String
    ) = handle.createQuery(
        """select maxtype, required
from maxattributecfg
where objectname = :objectName
  and attributename = :attributeName"""
    )
        .bind("objectName", objectName)
        .bind("attributeName", attributeName)
        .mapToMap()
        .one()

    /**
     * Sets the attribute flag only from N, Y or A, and the object flag only from N or Y. A row
     * flagged 'I' or 'R' keeps that flag, and an object already at 'A' stays 'A' even when 'M' is
     * passed.
     */
    private fun updateChange(
        handle: Handle,
        objectDefinition: ObjectDefinition,
        attributeDefinition: AttributeDefinition,
        objectChanged: String,
        attributeChanged: String
    ) {
        handle
            .createUpdate(
                """update maxattributecfg 
   set changed = :changed 
where objectname = :objectname 
  and attributename = :attributeName 
  and changed in ('N', 'Y', 'A')"""
            )
            .bind("objectname", objectDefinition.objectName)
            .bind("attributeName", attributeDefinition.attribute)
            .bind("changed", attributeChanged)
            .execute()

        handle
            .createUpdate(
                """update maxobjectcfg 
   set changed = :changed 
 where objectname = :objectname 
   and changed in ('N', 'Y')"""
            )
            .bind("objectname", objectDefinition.objectName)
            .bind("changed", objectChanged)
            .execute()
    }
}
