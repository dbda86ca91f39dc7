/*
 * Holds the file strings that a Source lists under ddl.
 */
package fr.fenralio.model.configuration

data class DDL(
    val files: List<String>
)
