/*
 * Maps values between Java and Oracle array (collection) parameters and columns. On input,
 * setInput accepts data only when the configured Java type is OBJECT. It builds an Oracle ARRAY
 * from the native SQL type name when one is set, and otherwise passes the value through setObject.
 * On output, both getOutput overloads read the value as a generic object and return null when the
 * driver reports SQL NULL. For the OBJECT type they also unwrap a java.sql.Array into the Java
 * array that getArray yields.
 */
package com.wm.adapter.wmjdbc.config.impl;

import com.wm.adapter.wmjdbc.config.DataMappingException;
import com.wm.adapter.wmjdbc.config.JAVAType;
import com.wm.adapter.wmjdbc.config.JDBCType;

import java.io.IOException;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

public class OracleArrayType extends JDBCType {

    public OracleArrayType(String jdbcName, int jdbcTypeCode, JAVAType javaTypeObj) {
        super(jdbcName, jdbcTypeCode, javaTypeObj);
    }

    /**
     * No null check is done here, so a null inputData reaches setInput unchanged.
     */
    public void checkNullAndSetInput (PreparedStatement pstmt, int externalDataIndex, Object inputData)  throws SQLException, DataMappingException, IOException {
        setInput(pstmt, externalDataIndex, inputData);
    }

    public void setInput(PreparedStatement pstmt, int externalDataIndex, Object inputData) throws SQLException, DataMappingException, IOException
    {
	Connection con = pstmt.getConnection();

        if (this.javaType.toString().equals("OBJECT")) {
            if (null != this.nativeSqlType) {
            	// The descriptor is looked up by the native type name on the statement's own
            	// connection, so that name must identify a collection type the database knows.
            	ArrayDescriptor des = ArrayDescriptor.createDescriptor(this.nativeSqlType, con);
            	ARRAY array_to_pass = new ARRAY(des, con, inputData);
            	pstmt.setArray(externalDataIndex, array_to_pass);
            } else {
                pstmt.setObject(externalDataIndex, inputData);
            }
        } else {
            // 338: type mismatch
            throw (new DataMappingException(338));
        }
    }

    public Object getOutput(CallableStatement cstmt, int externalDataIndex) throws SQLException,DataMappingException 
    {
    	// wasNull only reports on the most recent get call, so the value has to be read first and
    	// checked afterwards.
    	Object obj=cstmt.getObject(externalDataIndex);
    	
        if (cstmt.wasNull()) {
            return null;
        }
        
        if (this.javaType.toString().equals("OBJECT")) {
           // A driver Array is replaced by the Java array returned from getArray; any other object
           // is returned exactly as read.
           if(obj instanceof java.sql.Array){
        	   obj = ((java.sql.Array)obj).getArray(); 	   
           }
           return obj;  
        } else {
            return obj;
        }

    }
    
    @Override
    public Object getOutput(ResultSet results, int externalDataIndex) throws SQLException, DataMappingException 
    {
    	Object obj=results.getObject(externalDataIndex);
    	
        if (results.wasNull()) {
            return null;
        }
        
        if (this.javaType.toString().equals("OBJECT")) {
           
           if(obj instanceof java.sql.Array){
        	   obj = ((java.sql.Array)obj).getArray(); 	   
           }
           return obj;  
        } else {
            return obj;
        }

    }

    private Object returnJavaObjectArray(Array array) throws DataMappingException, SQLException {
        return array != null ? array.getArray() : null;
    }
}
