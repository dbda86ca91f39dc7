/*
 * Turns SQL DDL scripts into FSH logical-model files and YAML use-case configurations into
 * PlantUML diagrams, using mappers fetched from MapperFactory by type. run first parses every .sql
 * file under input/sql. For each file with a CreateTable, it either writes a new .fsh file or
 * rewrites an existing one from its generated StructureDefinition JSON. It then walks input/yaml
 * and draws one diagram per configuration. snakeToCamelCase supplies the logical's file name.
 */
package fr.fenralio.process

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import fr.fenralio.mapping.MapperFactory
import fr.fenralio.model.configuration.Configuration
import fr.fenralio.model.definition.DDLDefinition
import java.io.File
import net.sf.jsqlparser.statement.Statement
import net.sf.jsqlparser.statement.create.table.CreateTable
import org.hl7.fhir.r4.model.StructureDefinition

class DDLStrategy(private val context: Context) : IStrategy {
    /**
     * Every input and output path below is built from this root directory.
     */
    class Context(val rootDir: String)

    override fun run() {
        val factory = MapperFactory()
        //create logical model from each ddl(sql) file
        val sqlDir = File("${context.rootDir}${File.separator}input${File.separator}sql")
        /**
         * Pairs each file's absolute path with its parsed statements; the path is reused below to
         * place the output.
         */
        val mappedFiles = sqlDir.walkTopDown()
            .filter { it.extension == "sql" }
            .map { it.absolutePath to factory.get(MapperFactory.MapperType.SQL).readValue(it, Statement::class) }
            .toList()
        /**
         * Only the first CreateTable in a file is used, and files without one produce no output,
         * but all the file's statements go to the writers.
         */
        mappedFiles.forEach { (key, value) ->
            value.filterIsInstance<CreateTable>().firstOrNull()?.let { table ->
                val sqlLogicalFile = key.replaceFirst(sqlDir.absolutePath, File("${context.rootDir}${File.separator}input${File.separator}fsh").absolutePath).run {
                    // Example: root/input/sql/a/t.sql becomes root/input/fsh/a/t.sql, so the
                    // output lands in root/input/fsh/a/logicals.
                    val parentDir = substringBeforeLast(File.separator)
                    File(parentDir + File.separator + "logicals" + File.separator + "StructureDefinition-${snakeToCamelCase("${table.table?.fullyQualifiedName}")}.fsh")
                }
                sqlLogicalFile.let {
                    // An existing file is rewritten from the fsh-generated/resources JSON that
                    // shares its base name, combined with the statements by the FSH mapper.
                    if (!it.exists()) {
                        //create the .fsh file
                        factory.get(MapperFactory.MapperType.FSH).writeValue(it, value)
                    } else {
                        factory.get(MapperFactory.MapperType.FHIR).readValue(
                            File(context.rootDir + File.separator + "fsh-generated" + File.separator + "resources" + File.separator + it.nameWithoutExtension + ".json"),
                            StructureDefinition::class
                        ).forEach { structure ->
                            factory.get(MapperFactory.MapperType.FSH).writeValue(
                                it,
                                factory.get(MapperFactory.MapperType.FSH).writeValue(structure, value)
                            )
                        }
                    }
                }
            }
        }
        // create plantuml from each yaml configuration file
        File("${context.rootDir}${File.separator}input${File.separator}yaml").walkTopDown()
            .filter { it.extension == "yaml" }
            .forEach { conf ->
                val mapper = ObjectMapper(YAMLFactory()).registerKotlinModule()
                val config: Configuration = mapper.readValue(conf, object : TypeReference<Configuration>() {})
                // write the plantuml diagram of the use case's mapping-source ddl
                val plantUMLMapper = factory.get(MapperFactory.MapperType.PlantUML)
                val useCaseMpdFile =
                    File("${context.rootDir}${File.separator}input${File.separator}images-source${File.separator}${config.usage.name}-mpd.plantuml")
                // Listed DDL paths are relative to the root, and the statements from all of them
                // are flattened into one DDLDefinition, so a single diagram covers them.
                plantUMLMapper.writeValue(useCaseMpdFile, DDLDefinition(config.usage.business.mapping.source.ddl.files.flatMap {
                    factory.get(MapperFactory.MapperType.SQL).readValue(
                        File(context.rootDir + File.separator + it),
                        Statement::class
                    )
                }))
            }
    }

    /**
     * Example: "PUBLIC"."MY_TABLE" loses its quotes, then becomes public.my_table,
     * Public.my_table, Public.myTable and PublicMyTable; a null table name arrives as the text
     * null and yields Null.
     */
    private fun snakeToCamelCase(input: String): String {
        // Remove the quotes, lowercase, capitalize the first letter, then capitalize the letters following underscores and dots
        return input.replace("\"", "").lowercase().replaceFirstChar { it.uppercase() }.replace(Regex("_\"*[a-z]")) { matchResult ->
            matchResult.value.last().uppercase()
        }.replace(Regex("\\.\"*[a-z]")) { matchResult ->
            matchResult.value.last().uppercase()
        }
    }
}
