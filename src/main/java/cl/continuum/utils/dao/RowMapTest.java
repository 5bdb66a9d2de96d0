/*
 * Maps each result row to a new instance holding two string columns read by name, for use as a row
 * mapper with the generic stored-procedure wrapper.
 */
package cl.continuum.utils.dao;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.springframework.jdbc.core.RowMapper;

/**
 * @see GenericStoreProcedure
 */
public class RowMapTest implements RowMapper {

	private String gerenteGeneral;

	private String direccion;

	public String getGerenteGeneral() {
		return gerenteGeneral;
	}

	public void setGerenteGeneral(String gerenteGeneral) {
		this.gerenteGeneral = gerenteGeneral;
	}

	public String getDireccion() {
		return direccion;
	}

	public void setDireccion(String direccion) {
		this.direccion = direccion;
	}

	/**
	 * The receiving instance acts only as a factory: each row gets a fresh object, so the
	 * receiver's own fields stay unset.
	 */
	public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
		RowMapTest row = new RowMapTest();
		row.setDireccion(rs.getString("GPS3DIRCAL"));
		row.setGerenteGeneral(rs.getString("GPS3NOGEGE"));
		return row;
	}

	/**
	 * Lists every field by reflection, so added fields show up without edits here.
	 */
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.DEFAULT_STYLE);
	}

}
