/*
 * Groups a FHIR StructureMap with the SQL statements and StructureDefinitions of its mapping
 * source.
 */
package fr.fenralio.model.definition

import net.sf.jsqlparser.statement.Statement
import org.hl7.fhir.r4.model.StructureDefinition
import org.hl7.fhir.r4.model.StructureMap

data class UsageMappingBusinessDefinition(
    val mappingDefinition : StructureMap,
    val sourceDDL: List<Statement>,
    val sourceDefinition: List<StructureDefinition>
)
