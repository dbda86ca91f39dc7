/*
 * Builds a logical-model StructureDefinition from FHIR Shorthand text by regex matching, not by a
 * full parser. The Logical, Parent, Title and Description headers fill the definition. Each
 * element line of the form "* name card type" followed by a quoted short text becomes a
 * differential element under a root element named after the model. A missing file gives an empty
 * list; otherwise exactly one definition is returned.
 */
package fr.fenralio.mapping.fsh

import org.hl7.fhir.r4.model.BooleanType
import org.hl7.fhir.r4.model.ElementDefinition
import org.hl7.fhir.r4.model.Extension
import org.hl7.fhir.r4.model.StringType
import org.hl7.fhir.r4.model.StructureDefinition
import org.hl7.fhir.r4.model.UriType
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.File
import kotlin.reflect.KClass

class FSHReader {
    private val logger: Logger = LoggerFactory.getLogger(FSHReader::class.java)

    fun <T : Any> readValue(fin: File, klass: KClass<T>): List<T> {
        return when (klass) {
            StructureDefinition::class -> readValueStructureDefinition(fin) as List<T>
            else -> throw Exception("Not supported !")
        }
    }

    private fun readValueStructureDefinition(fin: File): List<StructureDefinition> {
        if (fin.exists()) {
            return this.readValueStructureDefinition(fin.readText())
        }
        this.logger.info("${fin.absolutePath} is not found !")
        return emptyList()
    }

    private fun readValueStructureDefinition(body: String): List<StructureDefinition> {
        val structureDefinition = StructureDefinition()
        structureDefinition.kind = StructureDefinition.StructureDefinitionKind.LOGICAL
        // Logical is required: without a match the !! throws a NullPointerException. The name must
        // start with an uppercase letter, e.g. "Logical: Patient2" gives Patient2.
        structureDefinition.name = Regex("Logical:\\s+(?<name>[A-Z]([A-Za-z0-9_]){0,254})").find(body)
            ?.groups?.get("name")?.value!!
        // Parent is optional. It is stored in baseDefinition as the bare matched name, not as a
        // URL.
        structureDefinition.baseDefinition = Regex("Parent:\\s+(?<parent>[A-Z]([A-Za-z0-9_]){0,254})").find(body)
            ?.groups?.get("parent")?.value
        structureDefinition.title = Regex("Title:\\s+\"(?<title>[^\"]*)\"").find(body)
            ?.groups?.get("title")?.value
        structureDefinition.extension.add(
            Extension(
                "http://hl7.org/fhir/tools/StructureDefinition/logical-target",
                BooleanType(true)
            )
        )
        // The triple quotes must sit on their own lines. The body may not contain a double quote,
        // so a description with one does not match and stays null.
        structureDefinition.description =
            Regex("Description:\\s+\"\"\"\\r?\\n(?<description>[^\"]*?)\\r?\\n\"\"\"").find(body)
                ?.groups?.get("description")?.value
        val component = StructureDefinition.StructureDefinitionDifferentialComponent()
        // The root element comes first, and its path equals the model name.
        component.element = mutableListOf(ElementDefinition(StringType(structureDefinition.name)))
        component.element.addAll(
            Regex("\\*\\s+(?<name>\\S+)\\s+(?<card>0..1|0..\\*|1..1|1..\\*)\\s+(?<dt>[a-zA-Z0-9()]+(?:\\s+or\\s+[a-zA-Z0-9]+)*)\\s+\"(?<short>[^\"]*)\"(?:\\s*\"\"\"(?<definition>[^\"]*)\"\"\")?")
                .findAll(body).map {
                    this.toElementDefinition(structureDefinition, it)
                }.toList()
        )
        structureDefinition.differential = component
        return listOf(structureDefinition)
    }

    private fun toElementDefinition(
        structureDefinition: StructureDefinition,
        matchResult: MatchResult
    ): ElementDefinition {
        // The path is the model name, a dot and the field name, e.g. Patient2.birthDate.
        val definition = ElementDefinition(StringType("${structureDefinition.name}.${matchResult.groups["name"]!!.value}"))
        // The regex admits only these four cardinalities, so min and max are always set.
        when (matchResult.groups["card"]?.value) {
            "0..*" -> {
                definition.min = 0
                definition.max = "*"
            }
            "0..1" -> {
                definition.min = 0
                definition.max = "1"
            }
            "1..*" -> {
                definition.min = 1
                definition.max = "*"
            }
            "1..1" -> {
                definition.min = 1
                definition.max = "1"
            }
        }
        // "string or integer" becomes two type references whose codes are the raw names. The split
        // expects single spaces around "or".
        definition.type = matchResult.groups["dt"]?.value?.split(" or ")
            ?.map { ElementDefinition.TypeRefComponent(UriType(it)) }?.toList()
        // Quotes with nothing between them leave short null, and the same rule applies to
        // definition.
        definition.short = if (matchResult.groups["short"]?.value == "") null else matchResult.groups["short"]?.value
        definition.definition =
            if (matchResult.groups["definition"]?.value == "") null else matchResult.groups["definition"]?.value
        return definition
    }
}
