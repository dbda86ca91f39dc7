/*
 * Turns each YAML configuration found under rootDir/input/yaml into PlantUML sources in
 * input/images-source. For each one it first reads the target FHIR StructureDefinitions, keeps
 * only the logical ones and writes them as the logical-model diagram. If the mapping file exists,
 * it then reads the first StructureMap, the source DDL statements and the source definitions. It
 * passes these to BusinessMappingValidator and writes the validated result as the mapping diagram.
 * Every path is built by joining strings onto rootDir.
 */
package fr.fenralio.process

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.module.kotlin.readValue
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import fr.fenralio.mapping.MapperFactory
import fr.fenralio.model.configuration.Configuration
import fr.fenralio.model.definition.UsageBusinessModelDefinition
import fr.fenralio.validator.BusinessMappingValidator
import java.io.File
import net.sf.jsqlparser.statement.Statement
import org.hl7.fhir.r4.model.StructureDefinition
import org.hl7.fhir.r4.model.StructureMap
import org.slf4j.Logger
import org.slf4j.LoggerFactory

data class BusinessMappingStrategy(private val context: Context): IStrategy {
    /**
     * The only field is the root directory that every input and output path is built from.
     */
    class Context(val rootDir: String)

    private val logger: Logger = LoggerFactory.getLogger(BusinessMappingStrategy::class.java)
    override fun run() {
        val factory = MapperFactory()
        /**
         * walkTopDown also searches subdirectories, and the extension match is exact, so ".yml"
         * files are skipped.
         */
        val files = File(context.rootDir + "/input/yaml").walkTopDown().filter { it.extension == "yaml" }
        files.forEach { configurationFile ->
            val mapper = ObjectMapper(YAMLFactory()).registerKotlinModule()
            // A parse failure is not caught, so it ends run and skips the remaining files.
            val configuration = mapper.readValue<Configuration>(configurationFile)

            val plantUMLMapper = factory.get(MapperFactory.MapperType.PlantUML)
            val dest = File(context.rootDir + "/input/images-source/" + configuration.usage.name + "-logical.plantuml")

            // Definitions from all listed files are merged before filtering, so the diagram is
            // written even when no logical entity is left.
            val allEntities = configuration.usage.business.mapping.target.definition.files.flatMap {
                factory.get(MapperFactory.MapperType.FHIR)
                    .readValue(File(context.rootDir + "/" + it), StructureDefinition::class)
            }.filter { entity -> entity.kind == StructureDefinition.StructureDefinitionKind.LOGICAL }

            plantUMLMapper.writeValue(dest, UsageBusinessModelDefinition(allEntities))

            val mappingFile = File(context.rootDir + "/" + configuration.usage.business.mapping.definition)
            if (!mappingFile.exists()) {
                logger.info("${mappingFile.absolutePath} not exists !")
                // This skips only the current configuration, and the logical diagram for it has
                // already been written.
                return@forEach
            }

            val destMapping = File(context.rootDir + "/input/images-source/" + configuration.usage.name + "-map.plantuml")
            // first() throws if the FML reader returns no map, and any further maps are ignored.
            val mapping = factory.get(MapperFactory.MapperType.FML).readValue(mappingFile, StructureMap::class).first()
            val ddlDefinition =
                configuration.usage.business.mapping.source.ddl.files.flatMap { factory.get(MapperFactory.MapperType.SQL)
                    .readValue(File(context.rootDir + "/" + it), Statement::class) }
            val sourceDefinition = configuration.usage.business.mapping.source.definition.files.flatMap {
                factory.get(MapperFactory.MapperType.FHIR)
                    .readValue(File(context.rootDir + "/" + it), StructureDefinition::class)
            }

            // The validator's result, not the raw StructureMap, is what the mapping diagram draws.
            val mappingDefinition = BusinessMappingValidator(mapping, ddlDefinition, sourceDefinition).validate()
            plantUMLMapper.writeValue(destMapping, mappingDefinition)
        }
    }
}
