/*
 * Reads SQLXML result columns either as text or as a generic object. For STRING, the value is
 * fetched with getSQLXML, converted with getString and then freed. For OBJECT, the parent class's
 * getOutput does the read.
 */
package com.wm.adapter.wmjdbc.config.impl;

import com.wm.adapter.wmjdbc.config.DataMappingException;
import com.wm.adapter.wmjdbc.config.JAVAType;
import com.wm.adapter.wmjdbc.config.JDBCType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;

 public class OracleSQLXMLType extends JDBCType {

    public OracleSQLXMLType(String jdbcName, int jdbcTypeCode, JAVAType javaTypeObj) {
        super(jdbcName, jdbcTypeCode, javaTypeObj);
    }

    @Override
    public Object getOutput(ResultSet results, int externalDataIndex) throws SQLException, DataMappingException 
    {
    		Object obj = null;
    		SQLXML sqlxml=null;
    		// A null SQLXML leaves obj null, and a null javaType or any type other than STRING or
    		// OBJECT also returns null.
    		if (this.javaType != null && this.javaType.toString().equals("STRING")) {
    			sqlxml=results.getSQLXML(externalDataIndex);
    			if (sqlxml != null) {
    				obj=sqlxml.getString();
    				// free releases the driver's XML resources after the string is extracted, so
    				// the SQLXML object must not be used afterwards.
    				sqlxml.free();
    			}
    			
             }
    		if (this.javaType != null && this.javaType.toString().equals("OBJECT")) {
    			
           		return super.getOutput(results,externalDataIndex);
    			
             }
    	
        return obj;
    } 
}
