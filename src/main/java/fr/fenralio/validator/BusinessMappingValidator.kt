/*
 * Cross-checks a StructureMap, parsed DDL statements and StructureDefinitions for missing
 * counterparts and logs each gap it finds. It then wraps the three inputs, as given, into a
 * UsageMappingBusinessDefinition.
 */
package fr.fenralio.validator

import fr.fenralio.model.definition.UsageMappingBusinessDefinition

import net.sf.jsqlparser.statement.Statement
import net.sf.jsqlparser.statement.create.table.CreateTable

import org.hl7.fhir.r4.model.StructureDefinition
import org.hl7.fhir.r4.model.StructureMap
import org.slf4j.LoggerFactory

class BusinessMappingValidator(
		private val mappingDefinition : StructureMap,
		private val sourceDDL: List<Statement>,
		private val sourceDefinition : List<StructureDefinition>) {
	
	private val logger = LoggerFactory.getLogger(BusinessMappingValidator::class.java)
	
	fun validate() : UsageMappingBusinessDefinition {
		
		logger.info("Start validation")
		
		// Only CREATE TABLE statements count here: a table named "s.usage" needs a definition
		// whose title is exactly "s.usage".
		for (ddl in sourceDDL.filterIsInstance<CreateTable>()) {
			if (!sourceDefinition.map { it.title }.contains(ddl.table.fullyQualifiedName)) {
				logger.info("Source structure definition of ${ddl.table} is absent !")
			}
		}
		
		for (definition in sourceDefinition) {
			if (!sourceDDL.filterIsInstance<CreateTable>().map { it.table.fullyQualifiedName }.contains(definition.title)) {
				logger.info("DDL of ${definition.title} is absent !")
			}
		}
		
		// Every definition's url must appear among the urls of the map's structure entries.
		for (definition in sourceDefinition) {
			if (!mappingDefinition.structure.map { it.url }.contains(definition.url)) {
				logger.info("Structure definition ${definition.url} is absent !")
			}
		}
		
		logger.info("Validation terminated")
		// The result is returned whatever the checks found, so the gaps show up only in the log.
		return UsageMappingBusinessDefinition(mappingDefinition, sourceDDL, sourceDefinition)
	}
}
