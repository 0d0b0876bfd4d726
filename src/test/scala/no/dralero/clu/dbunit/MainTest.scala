/*
 * Runs Main through its perform and main entry points against a fresh in-memory H2 person table
 * and checks the captured standard output or the table's rows afterwards. Each run takes
 * connection details as keyword and value pairs, either inline or from a property file that a
 * writeProps run printed.
 */
package no.dralero.clu.dbunit

import java.io.{ByteArrayOutputStream, File, PrintWriter, StringReader}
import java.sql.DriverManager
import org.junit.Assert._
import org.junit.Test

class MainTest {
  /**
   * The nanoTime suffix gives each test instance its own database, and DB_CLOSE_DELAY=-1 keeps it
   * alive while connections close.
   */
  private val url = "jdbc:h2:mem:" + System.nanoTime + ";DB_CLOSE_DELAY=-1"
  private val conn = DriverManager.getConnection(url, "sa", "sa")
  conn.createStatement.execute(
    "create table person(id int primary key, first_name varchar(20)); insert into person values (1, 'Ann'), (2, 'Bob')")
  private val db = Array("user:", "sa", "password:", "sa", "at:", url, "class:", "org.h2.Driver")

  private def run(args: Array[String], data: Option[String] = None): String =
    captured(new Main(new DbDslParser).perform(args, data))

  private def captured(op: => Unit): String = {
    val out = new ByteArrayOutputStream
    Console.withOut(out)(op)
    out.toString
  }

  private def names: String = {
    val rs = conn.createStatement.executeQuery("select first_name from person order by id")
    // Each row's next call moves the cursor, giving "Ann,Bob" on the seeded table.
    Iterator.continually(rs).takeWhile(_.next).map(_.getString(1)).mkString(",")
  }

  @Test def exportPrintsRowsAsJson(): Unit = {
    val json = run(Array("export") ++ db ++ Array("dump", "json", "select * from person where id = 2"))
    // Stripping whitespace makes layout irrelevant; H2 reports column names in upper case.
    assertEquals("""{"data":[{"ID":2,"FIRST_NAME":"Bob"}]}""", json.replaceAll("\\s", ""))
    assertThrows(classOf[UnsupportedOperationException], () => run(Array("export") ++ db ++ Array("dump", "xml")))
  }

  @Test def refreshUpdatesAndInserts(): Unit = {
    // Refresh updates id 2 and inserts id 3, and the firstName key reaches FIRST_NAME.
    run(Array("refresh") ++ db ++ Array("from", "json"), Some("""{"person": [{"id": 2, "firstName": "Bo"}, {"id": 3, "firstName": "Cy"}]}"""))
    assertEquals("Ann,Bo,Cy", names)
    assertThrows(classOf[UnsupportedOperationException], () => run(Array("refresh") ++ db ++ Array("from", "xml")))
  }

  @Test def mainJoinsPipedLinesWithLineBreaks(): Unit = {
    // The two piped lines must form one query, or id 2 would not be selected.
    val json = Console.withIn(new StringReader("select id\nfrom person where id = 2\n")) {
      captured(Main.main(Array("export") ++ db ++ Array("dump", "json")))
    }
    assertEquals("""{"data":[{"ID":2}]}""", json.replaceAll("\\s", ""))
  }

  @Test def refreshTakesJsonFromCommandLine(): Unit = {
    run(Array("refresh") ++ db ++ Array("from", "json", """{"person": [{"id": 4, "firstName": "Di"}, {"id": 5, "firstName": "E\"d"}]}"""))
    assertEquals("Ann,Bob,Di,E\"d", names)
  }

  @Test def writePropsFeedsPropFile(): Unit = {
    val props = File.createTempFile("test", ".props")
    val writer = new PrintWriter(props)
    writer.print(run(Array("writeProps") ++ db))
    writer.close()
    assertTrue(run(Array("export", "propFile:", props.getPath, "dump", "json", "select * from person")).contains("Ann"))
    // The quoted password must be printed raw between a tab and a newline.
    assertTrue(run(Array("writeProps", "user:", "sa", "password:", "p\"w") ++ db.drop(4)).contains("\tp\"w\n"))
  }

  @Test def rules(): Unit = {
    assertEquals("-f \"my file\"", CommandLineOptions.parse2dsl(Array("-f", "my file")))
    assertEquals("u", DbSpec.fromString("DbSpec\n\tu\n\tp\n\turl\n\tcls").dbSchema)
    // The query given in the arguments is used rather than the data, so Bob is absent.
    val json = run(Array("export") ++ db ++ Array("dump", "json", "select id from person where id = 1"), Some("select * from person"))
    assertFalse(json.contains("Bob"))
    assertThrows(classOf[IllegalArgumentException], () => run(Array("exprot") ++ db))
  }
}
