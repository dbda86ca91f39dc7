/*
 * Starts a Spring Boot command-line application that reads a mode and a directory from its
 * arguments, asks StrategyFactory for the matching strategy and runs it.
 */
package fr.fenralio.synchro

import fr.fenralio.process.StrategyFactory

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.boot.CommandLineRunner
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication

@SpringBootApplication
class  UsageSynchroApplication : CommandLineRunner {
    private val logger : Logger = LoggerFactory.getLogger(UsageSynchroApplication::class.java)

    override fun run(vararg args: String?) {
        var mode: String? = null
        var fig: String? = null

        // options: -m <mode>, -ig <FIG directory>
        args.filterNotNull().forEachIndexed { index, s ->
            when(s){
                "-m" -> {
                    // The value is the argument right after the flag, and a repeated flag keeps
                    // its last value.
                    mode = args[index + 1]
                }
                "-ig" -> {
                    fig = args[index + 1]
                }
            }
        }

        // If an option is not given, the mode defaults to "ddl" and the directory to the current
        // one.
        if (mode == null) mode = "ddl"
        if (fig == null) fig = "."

        logger.info("mode is $mode, FIG directory is $fig")

        StrategyFactory().get(mode as String, fig as String).run()
    }
}

fun main(args: Array<String>) {
    runApplication<UsageSynchroApplication>(*args)
}
