/*
 * Implements IMapper for FSH by passing every read to one FSHReader and every write to one
 * FSHWriter, both created with the mapper.
 */
package fr.fenralio.mapping.fsh

import fr.fenralio.mapping.IMapper
import org.hl7.fhir.r4.model.StructureDefinition
import java.io.File
import kotlin.reflect.KClass

class FSHMapper : IMapper {
    private val reader = FSHReader()
    private val writer = FSHWriter()
    override fun <T : Any> readValue(fin: File, klass: KClass<T>): List<T> = reader.readValue(fin, klass)
    override fun <T> writeValue(fout: File, obj: T): Unit = writer.writeValue(fout, obj)
    /**
     * The out argument must be a StructureDefinition, or the cast throws.
     */
    override fun <R, T> writeValue(out: R, obj: T): R = writer.writeValue(out as StructureDefinition, obj) as R
}
