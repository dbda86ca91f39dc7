/*
 * Named and titled entry that carries the Business settings under Configuration.
 */
package fr.fenralio.model.configuration

data class Usage(
    val name: String,
    val title: String,
    val business: Business
)
