/*
 * Adapts FHIRReader to IMapper: readValue passes the file and requested class straight to the one
 * reader this mapper owns.
 */
package fr.fenralio.mapping.fhir

import fr.fenralio.mapping.IMapper
import java.io.File
import kotlin.reflect.KClass

class FHIRMapper: IMapper {

    private val reader: FHIRReader = FHIRReader()

    override fun <T : Any> readValue(fin: File, klass: KClass<T>): List<T> {
        return reader.readValue(fin, klass)
    }

    override fun <T> writeValue(fout: File, obj: T) = TODO("Not yet implemented")

    override fun <R, T> writeValue(out: R, obj: T): R = TODO("Not yet implemented")
}
