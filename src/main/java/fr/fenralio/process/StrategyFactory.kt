/*
 * Maps a mode string to the strategy that processes the given directory; "ddl" and "business" each
 * get a new strategy whose context holds that directory.
 */
package fr.fenralio.process

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class StrategyFactory {
    private val logger: Logger = LoggerFactory.getLogger(StrategyFactory::class.java)
    fun get(mode: String,igDir:String): IStrategy =
        when (mode) {
            "ddl" -> {
                DDLStrategy(
                    DDLStrategy.Context(igDir)
                )
            }

            "business" -> {
                BusinessMappingStrategy(
                    BusinessMappingStrategy.Context(igDir)
                )
            }
            else -> {
                // Any other mode, matched case-sensitively, is logged and then thrown as an
                // exception.
                logger.info("$mode is not supported !")
                throw Exception("$mode is not supported !")
            }
        }
}
