/*
 * Checks that MapperFactory returns working mappers: the FHIR one parses a StructureMap from JSON,
 * and the FSH one parses a logical model into a StructureDefinition. Each test writes its input
 * into a JUnit temporary directory and reads it back through the factory.
 */
package fr.fenralio.mapping

import org.hl7.fhir.r4.model.StructureDefinition
import org.hl7.fhir.r4.model.StructureMap
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class MapperFactoryTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `the FHIR mapper reads a StructureMap from JSON`() {
        val json = File(dir, "StructureMap-hr.json")
        json.writeText(
            """
            {"resourceType": "StructureMap", "url": "http://example.org/fhir/StructureMap/hr", "name": "hr", "status": "draft",
             "structure": [{"url": "http://example.org/fhir/StructureDefinition/HrPerson", "mode": "source", "alias": "HrPerson"}],
             "group": [{"name": "employee", "typeMode": "none", "input": [{"name": "person", "type": "HrPerson", "mode": "source"}]}]}
            """.trimIndent()
        )
        // single() fails the test unless the reader returns exactly one resource for the file.
        val map = MapperFactory().get(MapperFactory.MapperType.FHIR).readValue(json, StructureMap::class).single()
        assertEquals("hr", map.name)
        assertEquals(StructureMap.StructureMapModelMode.SOURCE, map.structureFirstRep.mode)
        assertEquals("HrPerson", map.groupFirstRep.inputFirstRep.type)
        // A file that does not exist gives an empty list rather than an exception.
        assertEquals(emptyList(), MapperFactory().get(MapperFactory.MapperType.FHIR).readValue(File(dir, "missing.json"), StructureMap::class))
    }

    @Test
    fun `the FSH mapper reads a logical model`() {
        // A Kotlin raw string cannot hold three quotes in a row, so ""${'"'} is how the FSH
        // triple-quoted delimiters are written here.
        val fsh = """
            Logical: HrPerson
            Parent: Base
            Characteristics: #can-be-target
            Title: "HR.PERSON"
            Description: ""${'"'}
            A person employed
            by the company
            ""${'"'}

            * id 1..1 integer "Person identifier" ""${'"'}
            Technical identifier
            ""${'"'}
            * firstName 0..1 string "FIRST_NAME"
            * departmentId 0..* Reference(HrDepartment) "Department of the person"

            """.trimIndent()
        val file = File(dir, "StructureDefinition-HrPerson.fsh")
        val fshMapper = MapperFactory().get(MapperFactory.MapperType.FSH)
        file.writeText(fsh)
        val model = fshMapper.readValue(file, StructureDefinition::class).single()
        assertEquals("HrPerson", model.name)
        assertEquals("HR.PERSON", model.title)
        assertEquals("A person employed\nby the company", model.description)
        // The first differential element is the HrPerson root, so drop(1) keeps the three declared
        // fields, each shown as path, cardinality, single type code and short label.
        assertEquals(
            listOf(
                "HrPerson.id 1..1 integer Person identifier",
                "HrPerson.firstName 0..1 string FIRST_NAME",
                "HrPerson.departmentId 0..* Reference(HrDepartment) Department of the person"
            ),
            model.differential.element.drop(1).map { "${it.path} ${it.min}..${it.max} ${it.type.single().code} ${it.short}" }
        )
        // a model without Parent and Title lines
        file.writeText(fsh.replace("Parent: Base\n", "").replace("Title: \"HR.PERSON\"\n", "").replace("\n", "\r\n"))
        // The reader still accepts the model without its Parent and Title lines, and the
        // description keeps the CRLF separators found in the file.
        assertEquals(
            "A person employed\r\nby the company",
            fshMapper.readValue(file, StructureDefinition::class).single().description
        )
    }
}
