/*
 * Root of the configuration tree, holding exactly one Usage entry.
 */
package fr.fenralio.model.configuration

data class Configuration(
    val usage: Usage
)
