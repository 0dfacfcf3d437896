/*
 * Maps Java values to and from Oracle BLOB columns and parameters according to the configured Java
 * type: InputStream, byte array, BLOB or OBJECT. For stream and Blob input, setInput first tries
 * handleOracleBlob, which copies the data into a session-duration temporary Oracle BLOB through
 * getOracleSpecificBlob and binds it. It falls back to the plain JDBC setter only when that
 * attempt fails with an exception other than SQLException or IOException. On output, OBJECT values
 * are read generically, and every other type goes through a null check and then refineBlob.
 */
package com.wm.adapter.wmjdbc.config.impl;

import com.wm.adapter.wmjdbc.config.DataMappingException;
import com.wm.adapter.wmjdbc.config.JAVAType;
import com.wm.adapter.wmjdbc.config.JDBCType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.BLOB;

public class OracleBlobType extends JDBCType {

    public OracleBlobType(String jdbcName, int jdbcTypeCode, JAVAType javaTypeObj) {
        super(jdbcName, jdbcTypeCode, javaTypeObj);
    }

    public void setInput(PreparedStatement pstmt, int externalDataIndex, Object inputData) throws SQLException, DataMappingException, IOException {

        if (this.javaType.toString().equals("InputStream")) {
            InputStream ins = (InputStream) inputData;
            // The fallback declares Integer.MAX_VALUE as the stream length, since no size for an
            // arbitrary InputStream is available here.
            if (this.handleOracleBlob(pstmt, externalDataIndex, ins) == false)
                pstmt.setBinaryStream(externalDataIndex, ins, Integer.MAX_VALUE);
        } else if (this.javaType.toString().equals("byte array")) {
            byte[] buf = (byte[]) inputData;
            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            // The declared length always matches the data; for example, a 3-byte array is bound as
            // a stream of length 3.
            pstmt.setBinaryStream(externalDataIndex, bais, buf.length);
        } else if (this.javaType.toString().equals("BLOB")) {
            Blob bl=(Blob)inputData;
            // The Blob's contents are read through its binary stream into a temporary BLOB;
            // setBlob with the original object runs only if that copy reports failure.
            if (this.handleOracleBlob(pstmt, externalDataIndex, bl.getBinaryStream()) == false)
            pstmt.setBlob(externalDataIndex, bl);
        } else if (this.javaType.toString().equals("OBJECT")) {
            pstmt.setObject(externalDataIndex, inputData);
        } else {
            // 338: type mismatch
            throw (new DataMappingException(338));
		}
    }

    public Object getOutput(CallableStatement cstmt, int externalDataIndex) throws SQLException, DataMappingException {
    	
    	// OBJECT results come straight from getObject and skip the wasNull check below.
    	if (this.javaType.toString().equals("OBJECT"))
    		return cstmt.getObject(externalDataIndex);
    	
        Blob blob = cstmt.getBlob(externalDataIndex);
        
        if (cstmt.wasNull()) {
            return null;
        }
        
        return this.refineBlob(blob);

    }
    
    @Override
    public Object getOutput(ResultSet results, int externalDataIndex) throws SQLException, DataMappingException {
    	
    	if (this.javaType.toString().equals("OBJECT"))
    		return results.getObject(externalDataIndex);
    	
        Blob blob = results.getBlob(externalDataIndex);
        
        if (results.wasNull()) {
            return null;
        }
        
        return this.refineBlob(blob);

    }

   
    /**
     * Converts a non-null Blob to the configured Java type. For byte array, every byte is read
     * starting at position 1, because Blob positions are 1-based. The length is cast to int, so
     * the BLOB's size must fit in an int.
     */
    private Object refineBlob(Blob blob) throws DataMappingException, SQLException {
        if (this.javaType.toString().equals("InputStream")) {
            return blob.getBinaryStream();
        } else if (this.javaType.toString().equals("byte array")) {
            long size = blob.length();
            return blob.getBytes(1, (int) size);
        } else if(this.javaType.toString().equals("BLOB")) {
			return blob;
		} else {
            throw (new DataMappingException(338));
        }
	}
    
    
     /**
      * Returns true only when the temporary BLOB was created, filled and bound. SQLException and
      * IOException propagate to the caller. Any other exception is printed and yields false, which
      * lets setInput use the standard setter.
      */
     private boolean handleOracleBlob(PreparedStatement pstmt, int externalDataIndex, InputStream ins) throws SQLException, IOException 
     {
	    boolean setblob = false;
	    Connection conn = pstmt.getConnection();
	    try {
	    	Blob oracleBlob = this.getOracleSpecificBlob(conn, ins);
	    	pstmt.setBlob(externalDataIndex, oracleBlob) ;
			setblob = true;
	    } catch (Exception e) {
		    if (e instanceof SQLException)
		    	throw (SQLException) e;
		    if (e instanceof IOException)
		    	throw (IOException) e;
		    
		    // Just bypass and continue through normal execution path
		    e.printStackTrace();
	    }
	
	    return setblob;
     }
     
     
	private Blob getOracleSpecificBlob(Connection conn, InputStream ins)
			throws Exception {
			
		// Stays null if createTemporary fails; only a created BLOB is freed.
		BLOB tempBlob = null;
		try {
			// The BLOB is opened read-write so the stream can be written, then closed before it is
			// returned and bound.
			tempBlob = BLOB.createTemporary(conn, true, BLOB.DURATION_SESSION);
	
			//open to write the incomming data
			tempBlob.open(BLOB.MODE_READWRITE);
	
			OutputStream tempBlobWriter = tempBlob.getBinaryOutputStream();
			byte[] buffer = new byte[1024];
			int length = 0;
			// Copies the input in 1024-byte chunks until read returns -1; for example, a 2500-byte
			// stream takes three writes of 1024, 1024 and 452 bytes.
			while ((length = ins.read(buffer)) != -1) {
				tempBlobWriter.write(buffer, 0, length);
			}
			tempBlobWriter.flush();
			tempBlobWriter.close();
			tempBlob.close();
			return tempBlob;   
		} catch (Exception exp) {
			//if any exception comes free the temp blob
			if (tempBlob != null)
				tempBlob.freeTemporary();
			// The temporary BLOB is freed before the exception is rethrown, so handleOracleBlob
			// still sees the original failure.
			throw exp;
		}
	} 
}
