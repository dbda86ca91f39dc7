/*
 * Holds the FHIR StructureDefinitions that make up a business model.
 */
package fr.fenralio.model.definition

import org.hl7.fhir.r4.model.StructureDefinition

data class UsageBusinessModelDefinition(
    val modelDefinition: List<StructureDefinition>
)
