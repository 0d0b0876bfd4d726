// Stand-in for the maker's no.dralero.dbunit library, which no registry serves.
package no.dralero.dbunit

import org.dbunit.database.IDatabaseConnection
import org.dbunit.dataset.IDataSet
import org.dbunit.operation.DatabaseOperation
import org.json.{JSONArray, JSONObject}

class DbWrapper(props: DbProperties) {
  def extractFlatJson(name: String, sql: String): JSONObject = withConnection { c =>
    val table = c.createQueryTable(name, sql)
    val columns = table.getTableMetaData.getColumns.map(_.getColumnName)
    val rows = new JSONArray
    for (r <- 0 until table.getRowCount) {
      val row = new JSONObject
      columns.foreach(col => row.put(col, Option(table.getValue(r, col)).getOrElse(JSONObject.NULL)))
      rows.put(row)
    }
    new JSONObject().put(name, rows)
  }

  def refreshWithFlatJSON(dataSet: IDataSet): Unit = withConnection(DatabaseOperation.REFRESH.execute(_, dataSet))

  private def withConnection[T](op: IDatabaseConnection => T): T = {
    val c = props.connect()
    try { op(c) } finally { c.close() }
  }
}
