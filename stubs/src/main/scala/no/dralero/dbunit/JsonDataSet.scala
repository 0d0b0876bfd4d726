// Stand-in for the maker's no.dralero.dbunit library, which no registry serves.
package no.dralero.dbunit

import scala.collection.JavaConverters._
import org.dbunit.dataset.{Column, DefaultDataSet, DefaultTable, DefaultTableMetaData}
import org.dbunit.dataset.datatype.DataType
import org.json.{JSONArray, JSONObject}
import no.dralero.dbunit.converters.CamelNameConverter

/** A DbUnit data set read from flat JSON: {table: [{column: value, ...}, ...], ...}. */
class JsonDataSet(json: String, converter: CamelNameConverter) extends DefaultDataSet {
  private val root = new JSONObject(json)
  root.keySet.asScala.foreach(name => addTable(table(name, root.getJSONArray(name))))

  private def table(name: String, rows: JSONArray) = {
    val objects = (0 until rows.length).map(rows.getJSONObject)
    val keys = objects.flatMap(_.keySet.asScala).distinct
    val columns = keys.map(k => new Column(converter.convert(k), DataType.UNKNOWN))
    val table = new DefaultTable(new DefaultTableMetaData(converter.convert(name), columns.toArray))
    objects.foreach(o => table.addRow(keys.map(k => value(o.opt(k))).toArray))
    table
  }

  private def value(v: AnyRef): AnyRef = if (v == JSONObject.NULL) null else v
}
