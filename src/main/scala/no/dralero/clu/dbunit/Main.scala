/*
 * Runs the DSL parser on the command-line arguments, joined by CommandLineOptions, plus any text
 * piped to standard input.
 */
package no.dralero.clu.dbunit

class Main(val parser: DbDslParser) {
  def perform(commandLine: Array[String]): Unit = this.perform(commandLine, None)

  def perform(commandLine: Array[String], data: Option[String]) = {
    val command: String = CommandLineOptions.parse2dsl(commandLine)
    parser.parse(command, data)
  }
}

//noinspection ScalaStyle
object Main extends Main(new DbDslParser) with App {
  val lines =
    // Stdin is read only if ready, so a terminal run passes None rather than waiting for input.
    if (Console.in.ready()) {
      // Lines are joined with line breaks.
      Some(Iterator.continually(Console.readLine).takeWhile(_ != null).addString(new StringBuilder(), "\n").toString)
    } else {
      None
    }

  perform(args, lines)
  Console.err.println("DONE")
}
