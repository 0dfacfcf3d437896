/*
 * Checks each mapping end to end against an in-memory H2 database that is fresh for every test. A
 * value is bound through checkNullAndSetInput into table t and then read back through a mapping,
 * from a ResultSet or from a CallableStatement out parameter. The helpers insert, read and call
 * each open and close their own statement and pick rows by id, so one test can hold several rows.
 * Rows are often written in one Java form and read in another. Other tests cover error 338 for a
 * form a mapping refuses and SQL NULL coming back as null.
 */
package com.wm.adapter.wmjdbc.config.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.wm.adapter.wmjdbc.config.DataMappingException;
import com.wm.adapter.wmjdbc.config.JAVAType;
import com.wm.adapter.wmjdbc.config.JDBCType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The mappings on an in-memory H2 database in Oracle mode, which stands in for Oracle Database. */
public class OracleTypesTest {

    private Connection con;

    @Before
    public void open() throws Exception {
        // An unnamed in-memory H2 database belongs to this one connection, so closing it after
        // each test drops the table and every test starts empty.
        con = DriverManager.getConnection("jdbc:h2:mem:;MODE=Oracle");
        // Columns left out of an insert stay NULL, which the null test relies on.
        con.createStatement().execute("CREATE TABLE t (id INT, b BLOB, c CLOB, a INTEGER ARRAY, x CLOB)");
    }

    @After
    public void close() throws Exception {
        con.close();
    }

    private void insert(JDBCType type, String column, int id, Object value) throws Exception {
        // The column name is pasted into the SQL, so it must be one of t's own columns; the value
        // always goes in as parameter 2, after the id.
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO t (id, " + column + ") VALUES (?, ?)")) {
            ps.setInt(1, id);
            type.checkNullAndSetInput(ps, 2, value);
            ps.executeUpdate();
        }
    }

    private Object read(JDBCType type, String column, int id) throws Exception {
        try (PreparedStatement ps = con.prepareStatement("SELECT " + column + " FROM t WHERE id = ?")) {
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            // Fails the test here, rather than reading an empty result, when no row has this id.
            assertTrue(rs.next());
            return type.getOutput(rs, 1);
        }
    }

    private Object call(JDBCType type, String column, int id) throws Exception {
        // The call escape returns the selected value through out parameter 1, so
        // getOutput(CallableStatement, int) can be tested without a stored procedure.
        try (CallableStatement cs = con.prepareCall("{? = call (SELECT " + column + " FROM t WHERE id = ?)}")) {
            // Registered as OTHER rather than the column's own type, so one helper serves every
            // mapping.
            cs.registerOutParameter(1, Types.OTHER);
            cs.setInt(2, id);
            cs.execute();
            return type.getOutput(cs, 1);
        }
    }

    private static String text(InputStream in) throws Exception {
        // Decodes as UTF-8, the same charset bytes() encodes with, so a round trip compares equal.
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String text(Reader reader) throws Exception {
        StringWriter out = new StringWriter();
        reader.transferTo(out);
        return out.toString();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Passes only if the mapping throws DataMappingException and its message contains 338, the
     * type-mismatch code.
     */
    private static void assertMismatch(org.junit.function.ThrowingRunnable mapping) {
        assertTrue(assertThrows(DataMappingException.class, mapping).getMessage().contains("338"));
    }

    @Test
    public void arrayIsBoundAndReadBackAsJavaArray() throws Exception {
        OracleArrayType array = new OracleArrayType("ARRAY", Types.ARRAY, new JAVAType("OBJECT"));
        // Binds {3, 1, 2}, which must come back in that same order through both a query and a
        // call.
        insert(array, "a", 1, new Integer[] {3, 1, 2});
        assertArrayEquals(new Integer[] {3, 1, 2}, (Object[]) read(array, "a", 1));
        assertArrayEquals(new Integer[] {3, 1, 2}, (Object[]) call(array, "a", 1));
    }

    @Test
    public void blobIsBoundFromStreamOrBytesAndReadBackInEachForm() throws Exception {
        insert(new OracleBlobType("BLOB", Types.BLOB, new JAVAType("InputStream")), "b", 1,
                new ByteArrayInputStream(bytes("from a stream")));
        // Row 1 is written from a stream and row 2 from bytes. Each is read back in the other
        // form, and row 2 is read once more as a Blob through a call.
        insert(new OracleBlobType("BLOB", Types.BLOB, new JAVAType("byte array")), "b", 2, bytes("from bytes"));
        assertArrayEquals(bytes("from a stream"),
                (byte[]) read(new OracleBlobType("BLOB", Types.BLOB, new JAVAType("byte array")), "b", 1));
        assertEquals("from bytes",
                text((InputStream) read(new OracleBlobType("BLOB", Types.BLOB, new JAVAType("InputStream")), "b", 2)));
        Blob blob = (Blob) call(new OracleBlobType("BLOB", Types.BLOB, new JAVAType("BLOB")), "b", 2);
        assertEquals("from bytes", text(blob.getBinaryStream()));
    }

    @Test
    public void clobIsBoundFromReaderStringOrClobAndReadBackInEachForm() throws Exception {
        // A Clob created by this same connection is the CLOB-form input for row 3.
        Clob input = con.createClob();
        input.setString(1, "from a Clob");
        insert(new OracleClobType("CLOB", Types.CLOB, new JAVAType("Reader")), "c", 1, new StringReader("from a Reader"));
        insert(new OracleClobType("CLOB", Types.CLOB, new JAVAType("STRING")), "c", 2, "from a String");
        insert(new OracleClobType("CLOB", Types.CLOB, new JAVAType("CLOB")), "c", 3, input);
        // The base ClobType with STRING reads rows written by the other mapping, so these reads go
        // through refineClob, which copies the text and then frees the Clob.
        ClobType string = new ClobType("CLOB", Types.CLOB, new JAVAType("STRING"));
        assertEquals("from a Reader", read(string, "c", 1));
        assertEquals("from a String", call(string, "c", 2));
        Clob clob = (Clob) read(new OracleClobType("CLOB", Types.CLOB, new JAVAType("CLOB")), "c", 3);
        assertEquals("from a Clob", text(clob.getCharacterStream()));
        assertEquals("from a Reader",
                text((Reader) call(new OracleClobType("CLOB", Types.CLOB, new JAVAType("Reader")), "c", 1)));
    }

    @Test
    public void xmlIsReadAsStringOrObject() throws Exception {
        insert(new OracleSQLXMLType("XML", Types.SQLXML, new JAVAType("STRING")), "x", 1, "<v>1</v>");
        assertEquals("<v>1</v>", read(new OracleSQLXMLType("XML", Types.SQLXML, new JAVAType("STRING")), "x", 1));
        // Read as OBJECT, the value comes back as the driver's Clob, because x is declared CLOB.
        Clob clob = (Clob) read(new OracleSQLXMLType("XML", Types.SQLXML, new JAVAType("OBJECT")), "x", 1);
        assertEquals("<v>1</v>", text(clob.getCharacterStream()));
    }

    @Test
    public void javaTypeThatAMappingDoesNotTakeIsRefusedWith338() throws Exception {
        // Rows 1 and 2 exist so that the read checks below find a row before the mapping refuses
        // its form.
        insert(new OracleBlobType("BLOB", Types.BLOB, new JAVAType("byte array")), "b", 1, bytes("x"));
        insert(new OracleClobType("CLOB", Types.CLOB, new JAVAType("STRING")), "c", 2, "x");
        // This statement only gives setInput somewhere to bind; it is never executed, because each
        // call below must throw 338.
        PreparedStatement ps = con.prepareStatement("INSERT INTO t (a) VALUES (?)");
        assertMismatch(() -> new OracleArrayType("ARRAY", Types.ARRAY, new JAVAType("STRING")).setInput(ps, 1, "x"));
        assertMismatch(() -> new OracleBlobType("BLOB", Types.BLOB, new JAVAType("Reader")).setInput(ps, 1, "x"));
        assertMismatch(() -> read(new OracleBlobType("BLOB", Types.BLOB, new JAVAType("Reader")), "b", 1));
        assertMismatch(() -> new OracleClobType("CLOB", Types.CLOB, new JAVAType("InputStream")).setInput(ps, 1, "x"));
        // InputStream matches none of Reader, STRING or CLOB in refineClob, so the read ends in
        // the else branch with 338.
        assertMismatch(() -> read(new ClobType("CLOB", Types.CLOB, new JAVAType("InputStream")), "c", 2));
    }

    @Test
    public void checkNullAndSetInputStoresSqlNullWhichReadsAsNull() throws Exception {
        // Only b is bound, to null through setNull. Columns a, c and x of row 1 are NULL too
        // because the insert leaves them out, so every read below meets SQL NULL.
        insert(new OracleBlobType("BLOB", Types.BLOB, new JAVAType("byte array")), "b", 1, null);
        // OBJECT passes getObject's null straight through, with no wasNull check.
        assertNull(read(new OracleBlobType("BLOB", Types.BLOB, new JAVAType("OBJECT")), "b", 1));
        assertNull(read(new OracleArrayType("ARRAY", Types.ARRAY, new JAVAType("OBJECT")), "a", 1));
        assertNull(call(new OracleArrayType("ARRAY", Types.ARRAY, new JAVAType("OBJECT")), "a", 1));
        assertNull(read(new OracleBlobType("BLOB", Types.BLOB, new JAVAType("byte array")), "b", 1));
        assertNull(call(new OracleBlobType("BLOB", Types.BLOB, new JAVAType("InputStream")), "b", 1));
        // getClob yields SQL NULL here, so the wasNull check returns null before refineClob runs.
        assertNull(read(new ClobType("CLOB", Types.CLOB, new JAVAType("STRING")), "c", 1));
        assertNull(call(new OracleClobType("CLOB", Types.CLOB, new JAVAType("Reader")), "c", 1));
        assertNull(read(new OracleSQLXMLType("XML", Types.SQLXML, new JAVAType("STRING")), "x", 1));
    }
}
