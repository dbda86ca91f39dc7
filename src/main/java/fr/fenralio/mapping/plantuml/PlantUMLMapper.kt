/*
 * Handles IMapper's file-writing call by passing the target file and object unchanged to one
 * PlantUMLWriter.
 */
package fr.fenralio.mapping.plantuml

import fr.fenralio.mapping.IMapper
import java.io.File
import kotlin.reflect.KClass

class PlantUMLMapper : IMapper {
    /**
     * Created once with the mapper and reused for every file write.
     */
    private val writer = PlantUMLWriter()
    override fun <T : Any> readValue(fin: File, klass: KClass<T>): List<T> = TODO("Not yet implemented")
    override fun <T> writeValue(fout: File, obj: T): Unit = writer.writeValue(fout, obj)
    override fun <R, T> writeValue(out: R, obj: T): R = TODO("Not yet implemented")
}
