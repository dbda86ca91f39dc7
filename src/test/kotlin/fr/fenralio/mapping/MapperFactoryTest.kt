package fr.fenralio.mapping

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
        val map = MapperFactory().get(MapperFactory.MapperType.FHIR).readValue(json, StructureMap::class).single()
        assertEquals("hr", map.name)
        assertEquals(StructureMap.StructureMapModelMode.SOURCE, map.structureFirstRep.mode)
        assertEquals("HrPerson", map.groupFirstRep.inputFirstRep.type)
    }
}
