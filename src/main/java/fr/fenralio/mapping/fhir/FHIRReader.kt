/*
 * Parses a FHIR R4 JSON file into a StructureDefinition or a StructureMap with the HAPI JSON
 * parser, chosen by the requested class. Any other class throws. A missing file is logged and
 * gives an empty list; otherwise the list holds the single parsed resource.
 */
package fr.fenralio.mapping.fhir

import ca.uhn.fhir.context.FhirContext
import org.hl7.fhir.r4.model.StructureDefinition
import org.hl7.fhir.r4.model.StructureMap
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.File
import kotlin.reflect.KClass

class FHIRReader {
    private val logger: Logger = LoggerFactory.getLogger(FHIRReader::class.java)
    fun <T : Any> readValue(fin: File, klass: KClass<T>): List<T> {
        return when (klass) {
            // listOfNotNull turns the null from a missing file into an empty list. The unchecked
            // cast holds because the branch was picked by klass.
            StructureDefinition::class -> listOfNotNull(readValueStructureDefinition(fin)) as List<T>
            StructureMap::class -> listOfNotNull(readValueStructureMap(fin)) as List<T>
            else -> throw Exception("Not supported !")
        }
    }

    private fun readValueStructureDefinition(f: File): StructureDefinition? {
        if (f.exists()) {
            return readValueStructureDefinition(f.readText())
        }
        this.logger.info("${f.absolutePath} not exists !")
        return null
    }

    private fun readValueStructureDefinition(body: String): StructureDefinition {
        this.logger.info("readValueStructureDefinition: $body")
        // A FhirContext for R4 is obtained on every call. Parse errors from the parser propagate
        // to the caller.
        return FhirContext.forR4().newJsonParser().parseResource(StructureDefinition::class.java, body)
    }

    private fun readValueStructureMap(f: File): StructureMap? {
        if (f.exists()) {
            return readValueStructureMap(f.readText())
        }
        this.logger.info("${f.absolutePath} not exists !")
        return null
    }

    private fun readValueStructureMap(body: String): StructureMap {
        this.logger.info("readValueStructureMap: $body")
        return FhirContext.forR4().newJsonParser().parseResource(StructureMap::class.java, body)
    }
}
