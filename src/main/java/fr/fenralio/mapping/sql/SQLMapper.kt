/*
 * Handles IMapper's file-reading call by passing the file and requested class to one SQLReader.
 */
package fr.fenralio.mapping.sql

import fr.fenralio.mapping.IMapper
import java.io.File
import kotlin.reflect.KClass

class SQLMapper : IMapper {
    private val reader = SQLReader()
    /**
     * SQLReader accepts only Statement, throws for other classes, and returns an empty list when
     * the file is missing.
     */
    override fun <T : Any> readValue(fin: File, klass: KClass<T>): List<T> = reader.readValue(fin, klass)
    override fun <T> writeValue(fout: File, obj: T): Unit = TODO("Not yet implemented")
    override fun <R, T> writeValue(out: R, obj: T): R = TODO("Not yet implemented")
}
