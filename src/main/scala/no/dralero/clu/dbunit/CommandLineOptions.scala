/*
 * Joins command-line arguments into one string for the DSL parser, escaping backslashes and
 * quotes.
 */
package no.dralero.clu.dbunit

object CommandLineOptions {
  def parse2dsl(args: Array[String]) = args.foldLeft("") { (collected: String, arg: String) =>
    collected + quoteIfSpaced(escape(arg)) + " "
  }.trim

  //noinspection ScalaStyle
  def escape(str: String) = str.replace("\\", "\\\\").replace("\"", "\\\"")

  /**
   * Only whitespace inside the trimmed argument triggers quoting.
   */
  def quoteIfSpaced(str: String) = if (str.trim.matches(".*\\s.*")) "\"" + str + "\"" else str
}
