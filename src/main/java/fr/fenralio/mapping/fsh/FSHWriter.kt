package fr.fenralio.mapping.fsh

import java.io.File
import java.security.MessageDigest
import java.util.Locale

import net.sf.jsqlparser.statement.Statement
import net.sf.jsqlparser.statement.comment.Comment
import net.sf.jsqlparser.statement.create.table.CheckConstraint
import net.sf.jsqlparser.statement.create.table.ColumnDefinition
import net.sf.jsqlparser.statement.create.table.CreateTable
import net.sf.jsqlparser.statement.create.table.ForeignKeyIndex

import org.hl7.fhir.r4.model.CanonicalType
import org.hl7.fhir.r4.model.ElementDefinition
import org.hl7.fhir.r4.model.StringType
import org.hl7.fhir.r4.model.StructureDefinition
import org.hl7.fhir.r4.model.UriType
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Turns parsed DDL (one CREATE TABLE plus its COMMENT statements) or a StructureDefinition into
 * FSH Logical model text, or merges the DDL into a StructureDefinition so that its differential
 * follows the table's columns.
 */
class FSHWriter() {

    private val logger: Logger = LoggerFactory.getLogger(this::class.java)

    /**
     * Writes the string representation of the given object of type [T] to the specified output file.
     *
     * @param fout the file where the string representation of the object will be written.
     * @param obj the object of type [T] to be converted to a string and written to the file.
     */
    fun <T> writeValue(fout: File, obj: T) {
        when (obj) {
            is List<*> -> {
                // Only the first item's type is checked; other items that are not statements are
                // dropped by the filter. An empty list throws NoSuchElementException here.
                if (obj.first() is Statement) {
                    // The argument is now a List<Statement>, so this call resolves to the more
                    // specific private overload rather than recursing into this generic one.
                    writeValue(fout, obj.filterIsInstance<Statement>())
                } else {
                    throw Exception("Not supported !")
                }
            }
            is StructureDefinition -> {
                // The smart cast to StructureDefinition makes this call resolve to the private FSH
                // overload, not back to this method.
                writeValue(fout, obj)
            }
            else -> {
                throw Exception("Not supported !")
            }
        }
    }

    /**
     * Merges the given object of type [T] into the given [StructureDefinition] and returns the result.
     *
     * @param out the [StructureDefinition] into which the object is merged.
     * @param obj the object of type [T] to be merged into the [StructureDefinition].
     */
    fun <T> writeValue(out: StructureDefinition, obj: T): StructureDefinition {
        when (obj) {
            is List<*> -> {
                if (obj.first() is Statement) {
                    return writeValue(out, obj.filterIsInstance<Statement>())
                } else {
                    throw Exception("Not supported !")
                }
            }
            else -> {
                throw Exception("Not supported !")
            }
        }
    }

    /**
     * Writes the statement to the specified output file.
     *
     * @param fout the file where the string representation of the statement will be written.
     * @param obj the statement to be converted to a string and written to the file.
     */
    private fun writeValue(fout: File, obj: List<Statement>) {
        val body = StringBuilder()
        // Only the first CreateTable is rendered. Without one, nothing is written and an existing
        // file is left untouched.
        val createTable = obj.filterIsInstance<CreateTable>()
            .firstOrNull()
        createTable?.let {
            // Schema and table are camel-cased separately and joined, e.g. schema app, table
            // user_account gives AppUserAccount. This matches the Reference names built from
            // "schema_table" below, so references point at this name.
            body.append("Logical: ${snakeToCamelCase(createTable.table.schemaName ?: "")}${snakeToCamelCase(createTable.table.name)}")
                .appendLine()
            body.append("Parent: Base")
                .appendLine()
            body.append("Characteristics: #can-be-target")
                .appendLine()
            // Double quotes are escaped so the name stays inside the FSH string literal.
            body.append("Title: \"${createTable.table.fullyQualifiedName.replace("\"", "\\\"")}\"")
                .appendLine()
            val comment = obj.filterIsInstance<Comment>()
            // A table comment matches on both schema and table name. Column comments are skipped
            // here because their table is null. When several match, the first wins.
            if (comment.isNotEmpty() && comment.any { it.table?.schemaName == createTable.table.schemaName && it.table?.name == createTable.table.name }) {
                body.append("Description: \"\"\"")
                    .appendLine()
                body.append(comment.first { it.table?.schemaName == createTable.table.schemaName && it.table?.name == createTable.table.name }.comment?.value)
                    .appendLine()
                body.append("\"\"\"")
                    .appendLine()
            } else {
                body.append("Description: \"\"\"")
                    .appendLine()
                body.append("Table ${createTable.table.fullyQualifiedName} (DDL)")
                    .appendLine()
                body.append("\"\"\"")
                    .appendLine()
            }
            body.appendLine()
            createTable.columnDefinitions?.let {
                for (column in it) {
                    // Cardinality comes from CHECK constraints first, then from the column specs,
                    // and defaults to 0..1.
                    val cardinality = getCardinality(column, createTable.indexes?.filterIsInstance<CheckConstraint>())
                    val foreignKey = getForeignKey(column, createTable.indexes?.filterIsInstance<ForeignKeyIndex>())
                    val columnName = snakeToCamelCase(column.columnName).let {
                        if (it.isNotEmpty()) {
                            // Element names start lowercase, e.g. USER_ID becomes UserId and then
                            // userId.
                            it[0].lowercase(Locale.ROOT) + it.substring(1)
                        } else it
                    }
                    val min = cardinality.first
                    val max = cardinality.second
                    // For NUMBER, the second argument is the scale: NUMBER(10,2) gives decimal,
                    // while NUMBER(10) and NUMBER(10,0) give integer. A scale that is not an
                    // integer throws NumberFormatException, and any unlisted type aborts the whole
                    // table.
                    val dataType = if (foreignKey == null) {
                        when (column.colDataType.dataType.uppercase(Locale.ROOT)) {
                            "NUMBER" -> if (column.colDataType.argumentsStringList?.getOrNull(1)?.toInt()?.let { it > 0 } == true) "decimal" else "integer"
                            "TIMESTAMP WITH TIME ZONE" -> "instant"
                            "VARCHAR2" -> "string"
                            "BLOB" -> "base64Binary"
                            "CHAR" -> "string"
                            "CLOB" -> "string"
                            "DATE" -> "date"
                            "FLOAT" -> "decimal"
                            else -> throw Exception("Not supported: ${column.colDataType.dataType}")
                        }
                    } else {
                        "Reference(${
                            snakeToCamelCase(
                                "${foreignKey.table.schemaName ?: ""}_${foreignKey.table.name}"
                            )
                        })"
                    }
                    // A column comment must match schema, table and column name. Without one, the
                    // raw column name becomes the short text.
                    val comment = if (comment.isNotEmpty() && comment.any { it.column?.table?.schemaName == createTable.table.schemaName && it.column?.table?.name == createTable.table.name && it.column?.columnName == column.columnName }) {
                        writeValue(comment.first { it.column?.table?.schemaName == createTable.table.schemaName && it.column?.table?.name == createTable.table.name && it.column?.columnName == column.columnName })
                    } else {
                        " \"${column.columnName}\""
                    }
                    // Produces a rule such as * userId 1..1 integer "User id".
                    body.append("* $columnName $min..$max $dataType${comment}")
                        .appendLine()
                }
            }
            body.appendLine()
            write(body, fout)
        }
    }

    /**
     * Converts the given [StructureDefinition] object to a string and writes it to the specified file.
     *
     * @param fout the file where the string representation of the [StructureDefinition] will be written.
     * @param obj the [StructureDefinition] object to be converted to a string and written to the file.
     */
    private fun writeValue(fout: File, obj: StructureDefinition) {
        val body = StringBuilder()
        body.append("Logical: ${obj.name}")
            .appendLine()
        body.append("Parent: Base")
            .appendLine()
        body.append("Characteristics: #can-be-target")
            .appendLine()
        obj.title?.let {
            body.append("Title: \"${it.replace("\"", "\\\"")}\"")
                .appendLine()
        }
        body.append("Description: \"\"\"")
            .appendLine()
        obj.description?.let {
            body.append(it)
                .appendLine()
        }
        body.append("\"\"\"")
            .appendLine()
        body.appendLine()
        // The root element, whose path equals the model name, is skipped because the Logical
        // header already stands for it.
        obj.differential?.element?.filter { it.path != obj.name }?.forEach { element ->
            val name = element.name
            val min = element.min
            val max = element.max
            val type = element.type.joinToString(" or ") { type -> writeValue(type) }
            val short = element.short
            body.append("* $name $min..$max $type \"${short.orEmpty().replace("\"", "\\\"")}\"")
            // The definition is written only when it adds something beyond the short text. A
            // multi-line definition goes into a triple-quoted block unescaped, and a single-line
            // one is escaped into a normal string.
            if (element.definition != null && element.short != element.definition) {
                if (element.definition.contains("\n")) {
                    body.append(" \"\"\"")
                        .appendLine()
                    body.append(element.definition)
                        .appendLine()
                    body.append("\"\"\"")
                        .appendLine()
                } else {
                    body.append(" \"${element.definition.replace("\"", "\\\"")}\"")
                        .appendLine()
                }
            } else {
                body.appendLine()
            }
        }
        write(body, fout)
    }

    /**
     * Merges the statements into a copy of the given [StructureDefinition].
     *
     * @param out the [StructureDefinition] into which the statements are merged.
     * @param obj the statements describing the table and its columns.
     *
     * @return the merged [StructureDefinition], or [out] if no table is found.
     */
    private fun writeValue(out: StructureDefinition, obj: List<Statement>): StructureDefinition {
        val createTable = obj.filterIsInstance<CreateTable>()
            .firstOrNull()
        createTable?.let {
            val comment = obj.filterIsInstance<Comment>()
            if (comment.isNotEmpty() && comment.any { it.table?.schemaName == createTable.table.schemaName && it.table?.name == createTable.table.name }) {
                // This changes the description on the passed-in definition itself.
                out.setDescription(comment.first { it.table?.schemaName == createTable.table.schemaName && it.table?.name == createTable.table.name }.comment.value)
            }
            createTable.columnDefinitions?.let { columnDefinitions ->
                for (column in columnDefinitions) {
                    val columnName = snakeToCamelCase(column.columnName).let {
                        if (it.isNotEmpty()) {
                            it[0].lowercase(Locale.ROOT) + it.substring(1)
                        } else it
                    }
                    // Existing elements are matched by name and updated in place on the passed-in
                    // definition.
                    val element = out.differential.element.firstOrNull { it.name == columnName }
                    if (element != null) {
                        val cardinality = getCardinality(column, createTable.indexes?.filterIsInstance<CheckConstraint>())
                        element.min = cardinality.first
                        element.max = cardinality.second
                        val foreignKey = getForeignKey(column, createTable.indexes?.filterIsInstance<ForeignKeyIndex>())
                        if (foreignKey == null) {
                            val dataType = when (column.colDataType.dataType.uppercase(Locale.ROOT)) {
                                "NUMBER" -> {
                                    if (column.colDataType.argumentsStringList?.getOrNull(1)?.toInt()?.let { it > 0 } == true) {
                                        listOf(ElementDefinition.TypeRefComponent(UriType("decimal")))
                                    } else {
                                        listOf(ElementDefinition.TypeRefComponent(UriType("integer")))
                                    }
                                }
                                "TIMESTAMP WITH TIME ZONE" -> listOf(ElementDefinition.TypeRefComponent(UriType("instant")))
                                "VARCHAR2" -> listOf(ElementDefinition.TypeRefComponent(UriType("string")))
                                "BLOB" -> listOf(ElementDefinition.TypeRefComponent(UriType("base64Binary")))
                                "CHAR" -> listOf(ElementDefinition.TypeRefComponent(UriType("string")))
                                "CLOB" -> listOf(ElementDefinition.TypeRefComponent(UriType("string")))
                                "DATE" -> listOf(ElementDefinition.TypeRefComponent(UriType("date")))
                                "FLOAT" -> listOf(ElementDefinition.TypeRefComponent(UriType("decimal")))
                                else -> throw Exception("Not supported: ${column.colDataType.dataType}")
                            }
                            element.type = dataType
                        } else {
                            val typeRef = ElementDefinition.TypeRefComponent(UriType("Reference")).apply {
                                // The target profile is a sibling of this definition's URL: a URL
                                // ending in /AppUser with a key to app.orders gives a URL ending
                                // in /AppOrders. The FSH writer later keeps only that last
                                // segment.
                                this.setTargetProfile(listOf(CanonicalType("${out.url.substringBeforeLast("/")}/${
                                    snakeToCamelCase(
                                        "${foreignKey.table.schemaName ?: ""}_${foreignKey.table.name}"
                                    )
                                }")))
                            }
                            element.type = listOf(typeRef)
                        }
                        // short = comment
                        if (comment.isNotEmpty() && comment.any { it.column?.table?.schemaName == createTable.table.schemaName && it.column?.table?.name == createTable.table.name && it.column?.columnName == column.columnName }) {
                            element.short = comment.first { it.column?.table?.schemaName == createTable.table.schemaName && it.column?.table?.name == createTable.table.name && it.column?.columnName == column.columnName }.comment.value
                        }
                    } else {
                        val differential = out.differential.element
                        // The new element's path is the model name, a dot and the camel-cased
                        // column, e.g. AppUser.userId.
                        val newElement = ElementDefinition(StringType("${out.name}.$columnName"))
                        val cardinality = getCardinality(column, createTable.indexes?.filterIsInstance<CheckConstraint>())
                        newElement.min = cardinality.first
                        newElement.max = cardinality.second
                        val foreignKey = getForeignKey(column, createTable.indexes?.filterIsInstance<ForeignKeyIndex>())
                        if (foreignKey == null) {
                            val dataType = when (column.colDataType.dataType.uppercase(Locale.ROOT)) {
                                "NUMBER" -> {
                                    if (column.colDataType.argumentsStringList?.getOrNull(1)?.toInt()?.let { it > 0 } == true) {
                                        listOf(ElementDefinition.TypeRefComponent(UriType("decimal")))
                                    } else {
                                        listOf(ElementDefinition.TypeRefComponent(UriType("integer")))
                                    }
                                }
                                "TIMESTAMP WITH TIME ZONE" -> listOf(ElementDefinition.TypeRefComponent(UriType("instant")))
                                "VARCHAR2" -> listOf(ElementDefinition.TypeRefComponent(UriType("string")))
                                "BLOB" -> listOf(ElementDefinition.TypeRefComponent(UriType("base64Binary")))
                                "CHAR" -> listOf(ElementDefinition.TypeRefComponent(UriType("string")))
                                "CLOB" -> listOf(ElementDefinition.TypeRefComponent(UriType("string")))
                                "DATE" -> listOf(ElementDefinition.TypeRefComponent(UriType("date")))
                                "FLOAT" -> listOf(ElementDefinition.TypeRefComponent(UriType("decimal")))
                                else -> throw Exception("Not supported: ${column.colDataType.dataType}")
                            }
                            newElement.type = dataType
                        } else {
                            val typeRef = ElementDefinition.TypeRefComponent(UriType("Reference")).apply {
                                this.setTargetProfile(listOf(CanonicalType("${out.url.substringBeforeLast("/")}/${
                                    snakeToCamelCase(
                                        "${foreignKey.table.schemaName ?: ""}_${foreignKey.table.name}"
                                    )
                                }")))
                            }
                            newElement.type = listOf(typeRef)
                        }
                        // short = comment
                        newElement.short = comment.firstOrNull { it.column?.table?.schemaName == createTable.table.schemaName && it.column?.table?.name == createTable.table.name && it.column?.columnName == column.columnName }?.comment?.value ?: column.columnName
                        differential.add(newElement)
                    }
                }
            }
            // Elements are filtered from the passed-in list, which by now includes the added ones.
            // Only elements whose name equals a current column survive, so columns dropped from
            // the DDL disappear from the result.
            val newOut = out.copy()
            newOut.differential.element = out.differential.element.filter { createTable.columnDefinitions?.map {
                    snakeToCamelCase(it.columnName)
                        .let {
                            if (it.isNotEmpty()) {
                                it[0].lowercase(Locale.ROOT) + it.substring(1)
                            } else it
                        }
                }?.contains(it.name) == true
            }
            return newOut
        }
        // With no CreateTable, the definition is returned as it was passed in.
        return out
    }

    /**
     * Converts the given [Comment] object to a string.
     *
     * @param comment the [Comment] object to be converted to a string.
     *
     * @return the string representation of the [Comment] object.
     */
    private fun writeValue(comment: Comment): String {
        return " \"${comment.comment.value.replace("\"", "\\\"")}\""
    }

    /**
     * Converts the given [ElementDefinition.TypeRefComponent] object to a string.
     *
     * @param type the [ElementDefinition.TypeRefComponent] object to be converted to a string.
     *
     * @return the string representation of the [ElementDefinition.TypeRefComponent] object.
     */
    private fun writeValue(type: ElementDefinition.TypeRefComponent): String {
        // Only the last URL segment of each target profile is shown, e.g. a profile ending in
        // /AppOrders is written as Reference(AppOrders).
        return if (type.code == "Reference" || type.code == "canonical") {
            "${type.code}(${type.targetProfile.joinToString(" or ") { it.value.split("/").last() }})"
        } else {
            type.code
        }
    }

    /**
     * Return [ForeignKeyIndex] of the given [ColumnDefinition] if exists, null otherwise.
     *
     * @param column the [ColumnDefinition] object.
     * @param foreignKeyIndexes the [List] of [ForeignKeyIndex] objects.
     *
     * @return the [ForeignKeyIndex] object or null.
     */
    private fun getForeignKey(
        column: ColumnDefinition,
        foreignKeyIndexes: List<ForeignKeyIndex>?
    ): ForeignKeyIndex? {
        // The first foreign key listing this column wins, even a composite one. Names are compared
        // exactly, so quoting and case must match.
        foreignKeyIndexes?.forEach { fk ->
            fk.columns.forEach { fkColumn ->
                if (fkColumn.columnName == column.columnName) {
                    return fk
                }
            }
        }
        return null
    }

    /**
     * Return a [Pair] of [Int] and [String] representing the minimum and maximum cardinality of the given [ColumnDefinition].
     *
     * First in the check constraints if any.
     * Then, in the column definition.
     * Otherwise, return a min cardinality of 0 and a max cardinality of 1.
     *
     * @param column the [ColumnDefinition] object.
     * @param check the [List] of [CheckConstraint] objects.
     *
     * @return the [Pair] of [Int] and [String] representing the minimum and maximum cardinality.
     */
    private fun getCardinality(
        column: ColumnDefinition,
        check: List<CheckConstraint>?
    ): Pair<Int, String> {
        check?.let {
            // Lookarounds on \w keep ID from matching USER_ID: the underscore counts as a word
            // character.
            val columnNameWord = Regex("(?<!\\w)${Regex.escape(column.columnName)}(?!\\w)")
            val checkMatchingColumn = it.filter { check -> columnNameWord.containsMatchIn("${check.expression}") }
            // Any CHECK that mentions the column and contains IS NOT NULL, in upper case, makes it
            // mandatory.
            if (checkMatchingColumn.any { "${it.expression}".contains("IS NOT NULL") }) {
                return Pair(1, "1")
            }
        }
        return column.columnSpecs?.let {
            // Column specs are joined so that NOT and NULL, held as separate tokens, can be
            // matched as one phrase, ignoring case.
            if (it.joinToString(" ").contains("NOT NULL", ignoreCase = true)) {
                Pair(1, "1")
            } else {
                // The maximum is always 1, because a column holds one value.
                Pair(0, "1")
            }
        } ?: Pair(0, "1")
    }

    /**
     * Write the content to the specified output file.
     * An existing file is only rewritten when its content differs.
     *
     * @param body the [StringBuilder] containing a temporary version of the content to be written.
     * @param fout the file where the content will be written.
     */
    private fun write(body: StringBuilder, fout: File) {
        if (fout.exists()) {
            // Comparing hashes of line-ending-normalised text keeps a file that differs only in
            // line separators from being rewritten.
            if (md5("$body") != md5(fout.readText(Charsets.UTF_8))) {
                fout.writeText("$body", Charsets.UTF_8)
                logger.info("${fout.name} is updated !")
            }
        } else {
            // Missing parent directories are created so the first write for a new path does not
            // fail.
            if (!fout.parentFile.exists()) {
                fout.parentFile.mkdirs()
            }
            fout.writeText("$body", Charsets.UTF_8)
            logger.info("${fout.name} is created !")
        }
    }

    /**
     * Generate a MD5 hash code from the given input String.
     * The line breaks are replaced by '\n'.
     *
     * @param input the input String to be hashed.
     *
     * @return the MD5 hash code as a hexadecimal String.
     */
    private fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        // Platform line separators become \n before hashing, so files written on different systems
        // hash alike.
        return md.digest(input.replace(System.lineSeparator(), "\n").toByteArray(Charsets.UTF_8)).toHexString()
    }

    /**
     * Convert a snake_case String to camelCase String.
     *
     * @param input the snake_case String.
     *
     * @return the camelCase String.
     */
    private fun snakeToCamelCase(input: String): String {
        // Quotes from quoted identifiers are dropped and the name is lowercased before
        // camel-casing, e.g. "USER_ACCOUNT" becomes UserAccount.
        return input.replace("\"", "").lowercase()
            .let {
                if (it.isNotEmpty()) {
                    it[0].uppercase(Locale.ROOT) + it.substring(1)
                } else it
            }
            .replace(Regex("_\"*[a-z]")) {
                // Only an underscore followed by a letter is folded, so col_1 stays Col_1.
                it.value.last().uppercase(Locale.ROOT)
            }
    }

}
