/*
 * Pairs a definition string with its Source and Target settings.
 */
package fr.fenralio.model.configuration

data class Mapping(
    val definition: String,
    val source: Source,
    val target: Target
)
