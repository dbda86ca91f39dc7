/*
 * Wraps the Mapping settings that a Usage holds under business.
 */
package fr.fenralio.model.configuration

data class Business(
    val mapping: Mapping
)
