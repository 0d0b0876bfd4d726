/*
 * Holds database connection settings, serializing them to a tab-indented text form that fromString
 * parses back; the schema defaults to the user name.
 */
package no.dralero.clu.dbunit

import no.dralero.dbunit.DbProperties

case class DbSpec(user: String, pwd: String, url: String, className: String, dbSchema: String)
  extends DbProperties(className, url, user, pwd, "") {
  def this(user: String, pwd: String, url: String, className: String) = this(user, pwd, url, className, user)

  override def toString = "DbSpec\n\t%s\n\t%s\n\t%s\n\t%s\n\t%s".format(user, pwd, url, className, dbSchema)
}

//noinspection ScalaStyle
object DbSpec {
  def fromString(serialized: String): DbSpec = {
    // Index 0 is the "DbSpec" heading, so five parts mean no schema was written.
    val parts = serialized.split("\n\t")
    if (parts.length < 6) {
      new DbSpec(parts(1), parts(2), parts(3), parts(4))
    } else {
      new DbSpec(parts(1), parts(2), parts(3), parts(4), parts(5))
    }
  }
}
