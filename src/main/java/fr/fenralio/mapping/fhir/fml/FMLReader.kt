/*
 * Parses a FHIR Mapping Language text file into a StructureMap with StructureMapUtilities.
 * StructureMap is the only class accepted.
 */
package fr.fenralio.mapping.fhir.fml

import org.hl7.fhir.r4.context.SimpleWorkerContext
import org.hl7.fhir.r4.model.StructureMap
import org.hl7.fhir.r4.utils.StructureMapUtilities
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.File
import kotlin.reflect.KClass

class FMLReader {
    private val logger: Logger = LoggerFactory.getLogger(FMLReader::class.java)
    fun <T : Any> readValue(fin: File, klass: KClass<T>): List<T> {
        return when (klass) {
            // Always a one-element list: a missing file yields an empty StructureMap, not an empty
            // list.
            StructureMap::class -> listOf(readValueStructureMap(fin)) as List<T>
            else -> throw Exception("Not supported !")
        }
    }

    private fun readValueStructureMap(f: File): StructureMap {
        if (f.exists()) {
            return readValueStructureMap(f.readText(), f.absolutePath)
        }
        this.logger.info("${f.absolutePath} not exists !")
        return StructureMap()
    }

    private fun readValueStructureMap(body: String, name: String): StructureMap {
        this.logger.info("readValueStructureMap: $body")
        // The file's absolute path is given to parse as the source name. A new SimpleWorkerContext
        // is built on each call.
        return StructureMapUtilities(SimpleWorkerContext()).parse(body, name)
    }
}
