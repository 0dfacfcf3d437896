package com.wm.adapter.wmjdbc.config;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The base of every mapping between one SQL type and one Java type: binds with setObject and reads
 * with getObject; subclasses override what their types need.
 */
public class JDBCType {

    private final String jdbcName;
    private final int jdbcTypeCode;
    /**
     * Protected so that subclasses can choose a conversion by its name.
     */
    protected JAVAType javaType;
    /** The name of an Oracle collection type, or null. */
    protected String nativeSqlType;

    public JDBCType(String jdbcName, int jdbcTypeCode, JAVAType javaTypeObj) {
        this.jdbcName = jdbcName;
        this.jdbcTypeCode = jdbcTypeCode;
        this.javaType = javaTypeObj;
    }

    public void setNativeSqlType(String nativeSqlType) {
        this.nativeSqlType = nativeSqlType;
    }

    /** Binds SQL NULL for a null input, else calls setInput. */
    public void checkNullAndSetInput(PreparedStatement pstmt, int externalDataIndex, Object inputData) throws SQLException, DataMappingException, IOException {
        if (inputData == null) {
            // setNull needs the SQL type code, so a null input never reaches setInput or its
            // overrides.
            pstmt.setNull(externalDataIndex, jdbcTypeCode);
        } else {
            setInput(pstmt, externalDataIndex, inputData);
        }
    }

    /**
     * Subclasses override this to bind their own Java forms; reached through checkNullAndSetInput,
     * it only sees non-null data.
     */
    public void setInput(PreparedStatement pstmt, int externalDataIndex, Object inputData) throws SQLException, DataMappingException, IOException {
        pstmt.setObject(externalDataIndex, inputData);
    }

    public Object getOutput(CallableStatement cstmt, int externalDataIndex) throws SQLException, DataMappingException {
        Object obj = cstmt.getObject(externalDataIndex);
        // wasNull reports on the last get call, so it must come right after getObject for this
        // index.
        return cstmt.wasNull() ? null : obj;
    }

    public Object getOutput(ResultSet results, int externalDataIndex) throws SQLException, DataMappingException {
        Object obj = results.getObject(externalDataIndex);
        return results.wasNull() ? null : obj;
    }
}
