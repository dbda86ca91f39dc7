/*
 * Contract for reading files into lists of typed objects and writing objects.
 */
package fr.fenralio.mapping

import java.io.File
import kotlin.reflect.KClass

interface IMapper {
    fun <T : Any> readValue(fin: File, klass: KClass<T>): List<T>
    fun <T> writeValue(fout: File, obj: T)
    fun <R, T> writeValue(out: R, obj: T): R
}
