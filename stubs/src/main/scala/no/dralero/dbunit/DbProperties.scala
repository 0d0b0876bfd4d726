// Stand-in for the maker's no.dralero.dbunit library, which no registry serves.
package no.dralero.dbunit

import java.sql.DriverManager
import org.dbunit.database.DatabaseConnection

class DbProperties(driverClass: String, url: String, user: String, password: String, schema: String) {
  def connect(): DatabaseConnection = {
    Class.forName(driverClass)
    new DatabaseConnection(DriverManager.getConnection(url, user, password), schema)
  }
}
