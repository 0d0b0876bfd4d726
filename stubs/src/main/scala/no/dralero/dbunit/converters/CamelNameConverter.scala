// Stand-in for the maker's no.dralero.dbunit library, which no registry serves.
package no.dralero.dbunit.converters

/** Turns camelCase names into the database's form: firstName gives FIRST_NAME. */
class CamelNameConverter {
  def convert(name: String): String = name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase
}
