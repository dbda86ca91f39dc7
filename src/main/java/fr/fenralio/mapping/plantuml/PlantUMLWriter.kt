/*
 * Renders three kinds of usage definitions as PlantUML diagrams and saves each one to a file. The
 * generic writeValue checks the runtime type of its argument and hands it to one of three private
 * overloads. Each overload starts from builder()'s header, adds a title, then class or entity
 * blocks followed by relation lines, and passes the buffer to write(). write() closes the diagram
 * and rewrites the file only when the content's MD5 differs. The mapping variant filters DDL
 * tables, columns and foreign keys down to those named by StructureMap rules, matching them
 * through camel-cased names.
 */
package fr.fenralio.mapping.plantuml

import fr.fenralio.model.definition.DDLDefinition
import fr.fenralio.model.definition.UsageBusinessModelDefinition
import fr.fenralio.model.definition.UsageMappingBusinessDefinition
import net.sf.jsqlparser.statement.create.table.CheckConstraint
import net.sf.jsqlparser.statement.create.table.ColumnDefinition
import net.sf.jsqlparser.statement.create.table.CreateTable
import net.sf.jsqlparser.statement.create.table.ForeignKeyIndex
import org.hl7.fhir.r4.model.ElementDefinition
import org.hl7.fhir.r4.model.Reference
import org.hl7.fhir.r4.model.StructureMap
import org.hl7.fhir.r4.model.Type
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlin.text.Charsets.UTF_8

/**
 * To have usageDefinition written in file
 */
class PlantUMLWriter {

    private val logger: Logger = LoggerFactory.getLogger(PlantUMLWriter::class.java)

    //polymorphisme
    fun <T> writeValue(out: File, obj: T) {
        // Smart casts make each branch call the matching private overload, not this generic
        // function again; any other type fails with a plain Exception.
        when (obj) {
            is UsageBusinessModelDefinition -> writeValue(out, obj)
            is DDLDefinition -> writeValue(out, obj)
            is UsageMappingBusinessDefinition -> writeValue(out, obj)
            else -> throw Exception("Not supported !")
        }
    }

    /**
     * Emits one class per StructureDefinition, listing its differential elements except the root
     * element (path equal to the definition name), then aggregation arrows for Reference elements.
     */
    private fun writeValue(out: File, usageBusinessModelDefinition: UsageBusinessModelDefinition) {
        val body = builder()
            .append('\n')
            .append("title").append('\n')
            .append("Modèle métier de l'usage").append('\n')
            .append("end title").append('\n')
        usageBusinessModelDefinition.modelDefinition.forEach { structureDefinition ->
            logger.info(structureDefinition.toString())
            body.append('\n')
            body.append("class ${structureDefinition.name} {").append('\n')
            // Each field shows its types joined by " | ", each rendered by the TypeRefComponent
            // overload with the element's fixed value, followed by min..max; a null element list
            // emits an empty class.
            structureDefinition.differential.element?.filter { elm -> elm.path != structureDefinition.name }?.forEach { elementDefinition ->
                body.append("  - {field} ${elementDefinition.name}: ${elementDefinition.type.joinToString(" | ") { writeValue(it, elementDefinition.fixed) }} ${elementDefinition.min}..${elementDefinition.max}")
                    .append('\n')
            }
            body.append("}").append('\n')
            body.append('\n')
            // Arrows are drawn only for target profiles whose URL belongs to a definition in the
            // same model, so references to outside profiles are dropped; the arrow's end is the
            // last URL segment, e.g. "StructureDefinition/Patient" gives Patient.
            structureDefinition.differential.element?.filter { elm -> elm.path != structureDefinition.name && elm.type.any { type -> type.codeElement.value == "Reference" } }?.forEach { elementDefinition ->
                elementDefinition.type.flatMap { it.targetProfile }.filter {
                    usageBusinessModelDefinition.modelDefinition.map { map -> map.url }.contains(it.value)
                }.forEach { targetProfile ->
                    body.append("${structureDefinition.name} \"${elementDefinition.min}\" o-- \"${elementDefinition.max}\" ${targetProfile.value.substringAfterLast("/")}")
                        .append('\n')
                }
            }
        }
        write(body, out)
    }

    /**
     * Emits one entity per CREATE TABLE statement (other statements are ignored), with double
     * quotes stripped from table and column names so PlantUML accepts them.
     */
    private fun writeValue(out: File, ddlDefinition: DDLDefinition) {
        val body = builder()
            .append("' avoid problems with angled crows feet").append('\n')
            .append("skinparam linetype ortho").append('\n').append('\n')
            .append("title")
            .append('\n')
            .append("Périmètre initial de l'usage")
            .append('\n')
            .append("end title")
            .append('\n')
        ddlDefinition.sourceDDL.filterIsInstance<CreateTable>().forEach { ddl ->
            body.append('\n')
            body.append("entity ${ddl.table.toString().replace("\"", "")} {")
                .append('\n')
            ddl.columnDefinitions.forEach { columnDefinition ->
                val cardinality = getCardinality(
                    columnDefinition,
                    ddl.indexes?.filterIsInstance<CheckConstraint>()
                )
                body.append("  * {field} ${columnDefinition.columnName.replace("\"", "")} ${columnDefinition.colDataType}")
                // Only the first component of the cardinality pair decides the flag; 1 means a NOT
                // NULL rule was found.
                if (cardinality.first == 1) {
                    body.append(" NOT NULL")
                        .append('\n')
                } else {
                    body.append(" NULL")
                        .append('\n')
                }
            }
            body.append("}")
                .append('\n')
        }
        body.append('\n')
        // A second pass is used so that every foreign-key line comes after all entity
        // declarations; each line links the owning table to the referenced table.
        ddlDefinition.sourceDDL.filterIsInstance<CreateTable>().forEach { ddl ->
            body.append('\n')
            ddl.indexes?.filterIsInstance<ForeignKeyIndex>()?.forEach { idxForeignKey ->
                body.append(ddl.table.toString().replace("\"", "") + " }o..o| " + idxForeignKey.table.toString().replace("\"", ""))
                    .append('\n')
            }
        }
        write(body, out)
    }

    /**
     * Same layout as the DDL diagram, restricted to tables, columns and foreign keys reached by
     * the StructureMap rules; mappedColumn is recomputed for each use from the same inputs.
     */
    private fun writeValue(out: File, usageMappingDefinition: UsageMappingBusinessDefinition) {

        val body = builder()
            .append("' avoid problems with angled crows feet").append('\n')
            .append("skinparam linetype ortho").append('\n').append('\n')
            .append("title")
            .append('\n')
            .append("Périmètre final de l'usage")
            .append('\n')
            .append("end title")
            .append('\n')

        logger.info(usageMappingDefinition.mappingDefinition.toString())
        mappedStatement(
            usageMappingDefinition,
            mappedColumn(usageMappingDefinition, aliasToType(usageMappingDefinition))
        ).forEach { ddl ->
            body.append('\n')
            body.append("entity ${ddl.table.toString().replace("\"", "")} {")
                .append('\n')
            mappedColumnDefinition(
                ddl,
                mappedColumn(usageMappingDefinition, aliasToType(usageMappingDefinition))
            ).forEach { columnDefinition ->
                val cardinality = getCardinality(
                    columnDefinition,
                    ddl.indexes?.filterIsInstance<CheckConstraint>()
                )
                body.append("  * {field} ${columnDefinition.columnName.replace("\"", "")} ${columnDefinition.colDataType}")
                if (cardinality.first == 1) {
                    body.append(" NOT NULL")
                        .append('\n')
                } else {
                    body.append(" NULL")
                        .append('\n')
                }
            }
            body.append("}")
                .append('\n')
        }
        body.append('\n')
        mappedStatement(usageMappingDefinition, mappedColumn(usageMappingDefinition, aliasToType(usageMappingDefinition))).forEach { ddl ->
            body.append('\n')
            mappedIndex(
                ddl,
                mappedColumn(usageMappingDefinition, aliasToType(usageMappingDefinition))
            ).forEach { idxForeignKey ->
                body.append(ddl.table.toString().replace("\"", "") + " }o..o| " + idxForeignKey.table.toString().replace("\"", ""))
                    .append('\n')
            }
        }
        write(body, out)
    }

    /**
     * Returns (1, "1") when the column is mandatory and (0, "1") otherwise; CHECK constraints are
     * checked before column specs.
     */
    private fun getCardinality(columnDefinition: ColumnDefinition, check: List<CheckConstraint>?): Pair<Int, String> {
        //check
        if (check != null) {
            // The lookarounds match the column only as a whole word: for column ID, "ID IS NOT
            // NULL" matches but "USER_ID IS NOT NULL" does not, since '_' is a word character.
            val columnNameWord = Regex("(?<!\\w)${Regex.escape(columnDefinition.columnName)}(?!\\w)")
            check.filter {
                columnNameWord.containsMatchIn(it.expression.toString())
            }.filter {
                // This test is case-sensitive, unlike the column-spec test below, which ignores
                // case.
                it.expression.toString().contains("IS NOT NULL")
            }.let { list ->
                if (list.isNotEmpty()) {
                    return Pair(1, "1")
                }
            }

        }
        //columnSpecs
        if (columnDefinition.columnSpecs != null) {
            if (columnDefinition.columnSpecs.joinToString(" ").contains("NOT NULL", ignoreCase = true)) {
                return Pair(1, "1")
            }
        }

        return Pair(0, "1")
    }

    /**
     * Common header for every diagram; callers append their title and body, and write() appends
     * the footer.
     */
    private fun builder(): StringBuilder {
        return StringBuilder()
            .append("@startuml")
            .append('\n')
            .append('\n')
            .append("skinparam Shadowing 1.0")
            .append('\n')
    }

    private fun write(body: StringBuilder, fout: File) {
        val str = body.append('\n').append("@enduml").append('\n').toString()
        if (fout.exists()) {
            // Hashing both sides after normalising line separators keeps a file that differs only
            // in line endings from being rewritten.
            if (md5(str) != md5(fout.readText())) {
                fout.writeText(str, UTF_8)
                logger.info(fout.name + " is updated !")
            }
        } else {
            // A new file's missing directories are created before writing.
            if (!fout.parentFile.exists()) {
                fout.parentFile.mkdirs()
            }
            fout.writeText(str, UTF_8)
            logger.info(fout.name + " is created !")
        }
    }

    /**
     * MD5 here serves only as a change check between generated and existing content; the platform
     * line separator becomes "\n" before hashing.
     */
    private fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        return md.digest(
            input.replace(
                System.lineSeparator(),
                "\n"
            ).toByteArray(UTF_8)
        ).toHexString()
    }

    /**
     * Strips quotes, lowercases, capitalises the first character, then turns each underscore
     * followed by a letter into that letter uppercased: "PATIENT_ADDRESS" becomes
     * "PatientAddress", while "ADDR_2" becomes "Addr_2".
     */
    private fun snakeToCamelCase(input: String): String {
        return input.replace("\"", "").lowercase(Locale.ROOT).replaceFirstChar { it.uppercase() }.replace("_\"*[a-z]".toRegex()) {
            it.value.last().uppercase()
        }
    }

    /**
     * Types other than Reference and canonical render as their bare code.
     */
    private fun writeValue(type: ElementDefinition.TypeRefComponent, fixedType: Type?): String {
        return when (type.codeElement.value) {
            "Reference", "canonical" -> {
                // Without a fixed value, each target profile becomes a link named from its last
                // two path segments, e.g. "StructureDefinition/Patient" gives
                // "[[StructureDefinition-Patient.html StructureDefinition/Patient]]".
                if (fixedType != null) {
                    val value = if (fixedType.isPrimitive) {
                        fixedType.primitiveValue()
                    } else {
                        // A non-primitive fixed value is read only when it is a Reference; any
                        // other kind is logged and treated as an empty string.
                        if (fixedType is Reference) {
                            fixedType.reference
                        } else {
                            logger.info("writeValue: problem with write type")
                            ""
                        }
                    }
                    val splitValue = value.split("/")
                    // With at least two segments, every target profile gets the same link built
                    // from the fixed value's last two segments, wrapped in the type code.
                    if (splitValue.size > 1) {
                        val resourceType = splitValue[splitValue.size - 2]
                        val resourceId = splitValue[splitValue.size - 1]
                        "${type.codeElement.value}(${type.targetProfile.joinToString(" | ") { "[[$resourceType-$resourceId.html $value]]" }})"
                    } else {
                        // A single-segment value is repeated once per target profile and joined by
                        // " | ", with no link and no code wrapper.
                        type.targetProfile.joinToString(" | ") {
                            value
                        }
                    }
                } else {
                    "${type.codeElement.value}(${type.targetProfile.joinToString(" | ") {
                        val value = it.value.split("/")
                        val resourceType = value[value.size - 2]
                        val resourceId = value[value.size - 1]
                            "[[$resourceType-$resourceId.html ${it.value}]]"
                    }})"
                }
            }
            else ->
                type.code
        }
    }

    /**
     * Maps each SOURCE structure alias whose URL is one of the source definitions to the last URL
     * segment, e.g. alias "src" for a URL ending "/PatientTable" gives "src" to "PatientTable"; a
     * repeated alias keeps its last entry.
     */
    private fun aliasToType(usageMappingDefinition: UsageMappingBusinessDefinition): Map<String, String> {
        return usageMappingDefinition.mappingDefinition.structure.filter { it.mode == StructureMap.StructureMapModelMode.SOURCE && usageMappingDefinition.sourceDefinition.map { i -> i.url }
            .contains(it.url) }.associate { it.alias to it.url.substringAfterLast("/") }
    }

    // source type -> mapped element names
    private fun mappedColumn(
        usageMappingDefinition: UsageMappingBusinessDefinition,
        aliasToType: Map<String, String>
    ): Map<String, List<String>> {
        // Collects (type, element) pairs from every group's rules, removes duplicate pairs and
        // groups the element names by type.
        return usageMappingDefinition.mappingDefinition.group.flatMap { group ->
            val rule = group.rule
            // Only group inputs whose type is a known alias are kept, keyed by input name so rule
            // sources can find them through their context.
            val input = group.input.filter { aliasToType.containsKey(it.type) }.associate { it.name to it.type }
            ruleToMappedColumn(rule, aliasToType, input)
        }.distinct().groupBy({ it.first }, { it.second })
    }

    private fun ruleToMappedColumn(
        rules: List<StructureMap.StructureMapGroupRuleComponent>,
        aliasToType: Map<String, String>,
        input: Map<String, String>
    ): List<Pair<String, String>> {
        // Nested rules are walked recursively first, and their pairs come before the current
        // rule's own pairs.
        return rules.flatMap { rule ->
            val ruleToMapped = rule.source.filter { it.element != null && input.containsKey(it.context) }.map {
                val key = input.filter { input -> input.key == it.context }.values.first()
                // The alias was kept only because aliasToType contains it, so this lookup finds a
                // value for inputs built in mappedColumn.
                Pair(aliasToType[key]!!, it.element)
            }
            ruleToMappedColumn(rule.rule, aliasToType, input) + ruleToMapped
        }
    }

    private fun mappedStatement(
        usageMappingDefinition: UsageMappingBusinessDefinition,
        columnMap: Map<String, List<String>>
    ): List<CreateTable> {
        // The table key joins camel-cased schema and table names: schema "public" with table
        // "PATIENT_ADDRESS" gives "PublicPatientAddress", and a table with no schema gives
        // "PatientAddress".
        return usageMappingDefinition.sourceDDL.filterIsInstance<CreateTable>().filter { ddl ->
            val name = snakeToCamelCase(ddl.table.schemaName ?: "") + snakeToCamelCase(ddl.table.name)
            columnMap.containsKey(name)
        }
    }

    private fun mappedColumnDefinition(
        createTable: CreateTable,
        columnMap: Map<String, List<String>>
    ): List<ColumnDefinition> {
        // Column names are camel-cased with a lowercase first letter to match element names, e.g.
        // "BIRTH_DATE" gives "birthDate"; the table must be a key in columnMap, which holds for
        // tables returned by mappedStatement.
        return createTable.columnDefinitions.filter { column ->
            columnMap[snakeToCamelCase(createTable.table.schemaName ?: "") + snakeToCamelCase(
                createTable.table.name
            )]!!.contains(
                snakeToCamelCase(column.columnName).replaceFirstChar { it.lowercase() }
            )
        }
    }

    private fun mappedIndex(createTable: CreateTable, columnMap: Map<String, List<String>>): List<ForeignKeyIndex> {
        // Keeps a foreign key when at least one of its local columns, named in the same way, is
        // among the mapped elements; a null index list yields none.
        return createTable.indexes.orEmpty().filterIsInstance<ForeignKeyIndex>().filter { foreignKey ->
            columnMap[snakeToCamelCase(createTable.table.schemaName ?: "") + snakeToCamelCase(
                createTable.table.name
            )]!!.intersect(
                foreignKey.columns.map {
                    snakeToCamelCase(it.columnName).replaceFirstChar { it.lowercase() }
                }.toSet()
            ).isNotEmpty()
        }
    }
}
