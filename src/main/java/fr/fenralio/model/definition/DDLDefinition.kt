/*
 * Holds the parsed SQL statements of a source DDL.
 */
package fr.fenralio.model.definition

import net.sf.jsqlparser.statement.Statement

data class DDLDefinition(
    val sourceDDL: List<Statement>,
)
