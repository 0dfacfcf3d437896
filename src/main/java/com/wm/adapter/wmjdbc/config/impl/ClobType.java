/*
 * Turns a CLOB column, read from a result set or from a call's out parameter, into the Java form
 * that the mapping's JAVAType names. OBJECT passes the driver's value through untouched. Any other
 * form first fetches a Clob, returns null for SQL NULL, and then lets refineClob choose a Reader,
 * the whole text as a String, or the Clob itself. Any other name is refused with error 338. Only
 * the STRING path frees the Clob, and it does so after the text is copied out.
 */
package com.wm.adapter.wmjdbc.config.impl;

import com.wm.adapter.wmjdbc.config.DataMappingException;
import com.wm.adapter.wmjdbc.config.JAVAType;
import com.wm.adapter.wmjdbc.config.JDBCType;

import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads CLOB columns as Reader, STRING, Clob or OBJECT; a Clob read whole into a String is then
 * cleaned.
 */
public class ClobType extends JDBCType {

    public ClobType(String jdbcName, int jdbcTypeCode, JAVAType javaTypeObj) {
        super(jdbcName, jdbcTypeCode, javaTypeObj);
    }

    public Object getOutput(CallableStatement cstmt, int externalDataIndex) throws SQLException, DataMappingException {
        if (this.javaType.toString().equals("OBJECT"))
            return cstmt.getObject(externalDataIndex);

        Clob clob = cstmt.getClob(externalDataIndex);
        // wasNull reports on the last get, so it must follow getClob; returning here means
        // refineClob never sees a null Clob.
        if (cstmt.wasNull()) {
            return null;
        }
        return this.refineClob(clob);
    }

    @Override
    public Object getOutput(ResultSet results, int externalDataIndex) throws SQLException, DataMappingException {
        if (this.javaType.toString().equals("OBJECT"))
            return results.getObject(externalDataIndex);

        Clob clob = results.getClob(externalDataIndex);
        if (results.wasNull()) {
            return null;
        }
        return this.refineClob(clob);
    }

    private Object refineClob(Clob clob) throws DataMappingException, SQLException {
        if (this.javaType.toString().equals("Reader")) {
            return clob.getCharacterStream();
        } else if (this.javaType.toString().equals("STRING")) {
            // Clob positions start at 1.
            String s = clob.getSubString(1, (int) clob.length());
            // The text has to be copied out before the Clob is freed, because a freed Clob can no
            // longer be read; the CLOB branch hands the Clob to the caller unfreed.
            this.clean(clob);
            return s;
        } else if (this.javaType.toString().equals("CLOB")) {
            return clob;
        } else {
            // 338: type mismatch
            throw (new DataMappingException(338));
        }
    }

    /** Frees the Clob once its content has been read. */
    protected void clean(Clob cb) throws SQLException {
        cb.free();
    }
}
