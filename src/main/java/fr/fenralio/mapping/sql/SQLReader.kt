package fr.fenralio.mapping.sql

import net.sf.jsqlparser.parser.CCJSqlParserUtil
import net.sf.jsqlparser.statement.Statement
import org.slf4j.LoggerFactory
import java.io.File
import kotlin.reflect.KClass

class SQLReader {
    /**
     * Application Logger
     */
    private val logger = LoggerFactory.getLogger(SQLReader::class.java)

    /**
     * Only Statement is accepted; any other class throws before the file is touched.
     */
    fun <T : Any> readValue(fin: File, klass: KClass<T>): List<T> =
        when (klass) {
            Statement::class -> readValueStatement(fin)
            else -> throw Exception("Not supported !")
        } as List<T>

    /**
     * Read the statements of a SQL DDL file
     *
     * @param f            SQL DDL file
     * @return             Statement list, empty when the file does not exist
     */
    private fun readValueStatement(f: File): List<Statement> {
        if (f.exists()) {
            return readValueStatement(f.readText())
        } else {
            logger.info("${f.absolutePath} is not found !")
            return emptyList()
        }
    }

    /**
     * Parse the CREATE TABLE and COMMENT statements of a SQL DDL
     *
     * @param body         SQL DDL
     * @return             Statement list
     */
    private fun readValueStatement(body: String): List<Statement> {
        logger.info("readValueStatement")
        // Only CREATE TABLE and COMMENT statements are kept, each running to the first semicolon,
        // so a semicolon inside one ends it early. Other statements are skipped.
        return Regex("(?<statement>(?:CREATE\\s+TABLE|COMMENT)[^;]+);", RegexOption.IGNORE_CASE)
            .findAll(body)
            .map { CCJSqlParserUtil.parse(it.groups["statement"]?.value) }
            .toList()
    }
}
