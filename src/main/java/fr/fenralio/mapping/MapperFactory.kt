/*
 * Hands out one IMapper per format. Each mapper is created the first time its format is requested
 * and is then reused from a cache keyed by MapperType.
 */
package fr.fenralio.mapping

import fr.fenralio.mapping.fhir.FHIRMapper
import fr.fenralio.mapping.fhir.fml.FMLMapper
import fr.fenralio.mapping.fsh.FSHMapper
import fr.fenralio.mapping.plantuml.PlantUMLMapper
import fr.fenralio.mapping.sql.SQLMapper

class MapperFactory {
    /**
     * Cache of mappers already built. It is filled only by get and holds at most one entry per
     * MapperType.
     */
    private val mapMapper = mutableMapOf<MapperType, IMapper>()

    enum class MapperType {
        FHIR, FSH, SQL, FML, PlantUML
    }

    /**
     * Each branch creates the matching mapper only when it is absent, then getValue returns the
     * cached instance. So two calls with FHIR return the same FHIRMapper and therefore share its
     * reader.
     */
    fun get(type: MapperType): IMapper {
        return when (type) {
            MapperType.FHIR -> {
                if (mapMapper[type] == null) {
                    mapMapper[type] = FHIRMapper()
                }

                mapMapper.getValue(type)
            }
            MapperType.FSH -> {
                if (mapMapper[type] == null) {
                    mapMapper[type] = FSHMapper()
                }

                mapMapper.getValue(type)
            }
            MapperType.FML -> {
                if (mapMapper[type] == null) {
                    mapMapper[type] = FMLMapper()
                }

                mapMapper.getValue(type)
            }
            MapperType.SQL -> {
                if (mapMapper[type] == null) {
                    mapMapper[type] = SQLMapper()
                }

                mapMapper.getValue(type)
            }
            MapperType.PlantUML -> {
                if (mapMapper[type] == null) {
                    mapMapper[type] = PlantUMLMapper()
                }

                mapMapper.getValue(type)
            }
        }
    }
}
