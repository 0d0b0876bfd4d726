/*
 * Parses a one-line command string with a combinator grammar and runs it against a database:
 * "export" prints a flat JSON dump of a query, "refresh" loads flat JSON into the database, and
 * "writeProps" prints the connection spec it parsed. parse tries the three commands and throws
 * IllegalArgumentException carrying the parse result when the whole string does not match.
 * Connection details come from a file named after propFile: or from inline
 * user/password/at/class/schema tokens. Of the format keywords, only json is carried out; the
 * others parse but throw UnsupportedOperationException.
 */
package no.dralero.clu.dbunit

import util.parsing.combinator._
import io.Source
import java.io.{PrintWriter, File}
import no.dralero.dbunit.{DbWrapper, JsonDataSet}
import no.dralero.dbunit.converters.CamelNameConverter

class DbDslParser extends JavaTokenParsers {

  def parse(cmd: String, data: Option[String]) {
    val result = parseAll(command(data), cmd)
    if (!result.successful) throw new IllegalArgumentException(result.toString)
  }

  /**
   * The same data argument serves as the SQL fallback for export and the JSON fallback for
   * refresh.
   */
  private def command(data: Option[String]) = export(data)|refresh(data)|writeProps

  private[dbunit] def export: Parser[Unit] = export(None)

  // sql given on the command line wins over sqlIn
  private[dbunit] def export(sqlIn: Option[String]): Parser[Unit] =
    "export" ~> dbSpec ~ "dump"~ outFormat ~ opt(sql)^^ {
      // When neither the command line nor sqlIn gives SQL, an empty string is passed on to the
      // export.
      case dbs ~ "dump" ~ "json" ~ sql => Console.print(exportJson(dbs, sql.getOrElse(sqlIn.getOrElse(""))))
      case _ ~ _ ~ format ~ _ => throw new UnsupportedOperationException("dump " + format + " is not supported")
    }
  private[dbunit] def refresh: Parser[Unit] = refresh(None)

  // data given on the command line wins over dataIn
  private[dbunit] def refresh(dataIn: Option[String]): Parser[Unit] =
    "refresh" ~> dbSpec ~ "from" ~ outFormat ~ opt(data) ^^ {
      case dbs~"from"~"json"~ data => refreshWithJson(dbs, data.getOrElse(dataIn.getOrElse("")))
      case _ ~ _ ~ format ~ _ => throw new UnsupportedOperationException("from " + format + " is not supported")
    }

  def writeProps: Parser[Unit] = "writeProps" ~> properties ^^ {
    case dbs => {
      Console.print(dbs)
      // The spec goes to stdout and the confirmation to stderr, so stdout holds only the spec.
      Console.err.println("wrote: " + dbs.toString)
    }
  }

  private[dbunit] def sql  = quoted
  private def data = quoted
  private def dbSpec = propFile | properties
  private[dbunit] def propFile = "propFile:" ~>   shellString ^^ (s => DbSpec.fromString(fromFile(new File(s))))
  // schema defaults to the user name
  private[dbunit] def properties = user ~ password ~ dbUrl ~ className ~ opt(schema) ^^ {
    case usr ~ pw ~ url ~ cls ~ schemaOpt =>
      schemaOpt match {
        case Some(s) => new DbSpec(usr, pw, url, cls, s)
        case None => new DbSpec(usr, pw, url, cls, usr)
      }
  }
  private[dbunit] def user = "user:" ~> shellString

  private def password = "password:" ~> shellString
  private def dbUrl = "at:" ~> shellString
  private def className = "class:" ~> shellString
  private def schema = "schema:" ~> shellString

  private def outFormat = "json"|"jsonDeep"|"xml"|"flatXml"


  /**
   * Takes any run of non-space characters, quote marks included, then unescapes it.
   */
  private def word: Parser[String]  = """\S+""".r ^^ {case s => unescape(s)}
  private def quoted: Parser[String] = stringLiteral  ^^ {case s => unquote(s)}

  /**
   * A string literal is tried first and loses its quotes; anything else falls back to a bare word.
   */
  private def shellString =quoted|word

  /**
   * Strips the first and last characters and undoes CommandLineOptions.escape;
   * for example "a b" in quotes becomes a b.
   */
  private def unquote(quoted: String): String = unescape(quoted.substring(1, quoted.length - 1))

  // Undoes CommandLineOptions.escape: \" back to " and \\ back to \.
  private def unescape(s: String): String = s.replaceAll("""\\(["\\])""", "$1")

  /**
   * Reads the whole file into one string for DbSpec.fromString and closes the source even if
   * reading fails.
   */
  private def fromFile(f: File) = {
    val source = Source.fromFile(f)
    try { source.mkString } finally { source.close() }
  }

  private def toFile(f: File, s: String) { printToFile(f) { p => p.print(s)}}

  private def printToFile(f: File)(op: PrintWriter => Unit) {
    val p = new PrintWriter(f)
    try { op(p) } finally { p.close() }
  }

  private def exportJson(spec: DbSpec, sql: String): String = {
    val db = new DbWrapper(spec)
    // The extracted JSON is rendered with an indent of 2.
    db.extractFlatJson("data", sql).toString(2)
  }

  private def refreshWithJson(spec: DbSpec, json: String) {
    val db = new DbWrapper(spec)
    // Names in the JSON pass through CamelNameConverter before the refresh.
    val jsonSet = new JsonDataSet(json, new CamelNameConverter)
    db.refreshWithFlatJSON(jsonSet)
  }
}
