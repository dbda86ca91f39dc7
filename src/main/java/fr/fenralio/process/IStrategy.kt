/*
 * Contract for a processing mode chosen by StrategyFactory and started by run.
 */
package fr.fenralio.process

interface IStrategy {
    fun run()

}
