/*
 * Holds only the definition file list for a Mapping's target.
 */
package fr.fenralio.model.configuration

data class Target(
    val definition: Definition
)
