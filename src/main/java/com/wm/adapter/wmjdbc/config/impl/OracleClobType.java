/*
 * Extends the generic CLOB mapping with Oracle-specific input handling and cleanup. For Reader and
 * Clob input, setInput first copies the characters into a session-duration temporary Oracle CLOB
 * through handleOracleClob and getClobObj. It falls back to the standard JDBC setter only when
 * that path fails with an exception other than SQLException or IOException. Strings are bound as a
 * character stream sized to their length, and OBJECT values go through setObject.
 */
package com.wm.adapter.wmjdbc.config.impl;

import com.wm.adapter.wmjdbc.config.DataMappingException;
import com.wm.adapter.wmjdbc.config.JAVAType;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.CLOB;

public class OracleClobType extends ClobType {

    public OracleClobType(String jdbcName, int jdbcTypeCode, JAVAType javaTypeObj) {
        super(jdbcName, jdbcTypeCode, javaTypeObj);
    }

    public void setInput(PreparedStatement pstmt, int externalDataIndex, Object inputData) throws SQLException, DataMappingException, IOException {
	
	if (this.javaType.toString().equals("Reader")) {
	    Reader inputreader = (Reader) inputData;
	    if (false == this.handleOracleClob(pstmt, externalDataIndex, inputreader))
		pstmt.setCharacterStream(externalDataIndex, inputreader, Integer.MAX_VALUE);
	} else if (this.javaType.toString().equals("STRING")) {
	    String s =(String) inputData;
	    StringReader reader=new StringReader(s);
	    // The declared length is the String's char count, for example 5 for "hello", which matches
	    // what the StringReader supplies.
	    pstmt.setCharacterStream(externalDataIndex, reader, s.length());
	}  else if (this.javaType.toString().equals("CLOB")) {
		java.sql.Clob clb=(java.sql.Clob)inputData;
		if (false == this.handleOracleClob(pstmt, externalDataIndex,clb.getCharacterStream()))
		pstmt.setClob(externalDataIndex, clb);		
	}else if(this.javaType.toString().equals("OBJECT")) {
        pstmt.setObject(externalDataIndex, inputData);
    }
	else {
            // 338: type mismatch
            throw (new DataMappingException(338));
		}
    }
	/**
	 * The argument is cast to the Oracle CLOB class, so it must be an oracle.sql.CLOB; a CLOB that
	 * is not temporary is left untouched.
	 */
	protected void clean(java.sql.Clob cb) throws SQLException {
		if(CLOB.isTemporary((CLOB)cb)) {
			CLOB.freeTemporary((CLOB)cb);
		} 
	}
		
    /**
     * Returns true once the temporary CLOB is bound. SQLException and IOException are rethrown,
     * and any other exception is printed and reported as false so setInput can use the plain
     * setter.
     */
    private boolean handleOracleClob(PreparedStatement pstmt, int externalDataIndex, Reader reader) throws SQLException, IOException 
    {
	boolean setclob = false;
	Connection conn = pstmt.getConnection();
	try {
		java.sql.Clob oracleClob = this.getClobObj(conn, reader);
		pstmt.setClob(externalDataIndex, oracleClob);
		setclob = true;
	} catch (Exception e) {
	    if (e instanceof SQLException)
	    	throw (SQLException) e;
	    if (e instanceof IOException)
	    	throw (IOException) e;
	    
	    // Just bypass and continue through normal execution path
	    e.printStackTrace();
	}

	return setclob;
    }
     
	private java.sql.Clob getClobObj(Connection conn, Reader reader) throws Exception{
		
		// Stays null if createTemporary fails; only a created CLOB is freed.
		CLOB tempClob = null;
		try {
			tempClob = CLOB.createTemporary(conn, true, CLOB.DURATION_SESSION);
	
			//open to write the incomming data
			tempClob.open(CLOB.MODE_READWRITE);
			
			Writer tempClobWriter = tempClob.getCharacterOutputStream();
			char[] buffer = new char[1024];
			int length = 0;
			// Reads up to 1024 chars per pass; for example, a 2048-char input is written as two
			// full chunks before read returns -1.
			while ((length = reader.read(buffer)) != -1) {
				tempClobWriter.write(buffer, 0, length);
			}
			tempClobWriter.flush();
			tempClobWriter.close();
			tempClob.close();
			return tempClob;		
		} catch (Exception exp) {
			//if any exception comes free the temp clob
			if (tempClob != null)
				tempClob.freeTemporary();
			throw exp;
		}
	}
}
