/*
 * Groups the ddl and definition file lists of a Mapping's source.
 */
package fr.fenralio.model.configuration

data class Source(
    val ddl: DDL,
    val definition: Definition
)
