/*
 * File list type shared by Source and Target under definition.
 */
package fr.fenralio.model.configuration

data class Definition(
    val files: List<String>
)
