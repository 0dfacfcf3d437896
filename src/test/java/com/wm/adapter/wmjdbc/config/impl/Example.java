/*
 * Runs the mappings as a host program would: each command-line argument is stored four ways in one
 * row, and then every row is printed back. Writes use stream, Reader, Java array and string forms.
 * Reads use byte array, CLOB, the array's OBJECT form and a string, so every value crosses from
 * one Java form to another. The named in-memory database lasts only while the connection opened in
 * main stays open.
 */
package com.wm.adapter.wmjdbc.config.impl;

import com.wm.adapter.wmjdbc.config.JAVAType;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Arrays;

/**
 * Does the host program's part on an in-memory H2 database in Oracle mode: binds each argument
 * through the mappings, then prints each row read back through them.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        try (Connection con = DriverManager.getConnection("jdbc:h2:mem:example;MODE=Oracle")) {
            con.createStatement().execute("CREATE TABLE example (b BLOB, c CLOB, a VARCHAR ARRAY, x CLOB)");
            OracleBlobType stream = new OracleBlobType("BLOB", Types.BLOB, new JAVAType("InputStream"));
            OracleClobType reader = new OracleClobType("CLOB", Types.CLOB, new JAVAType("Reader"));
            OracleArrayType array = new OracleArrayType("ARRAY", Types.ARRAY, new JAVAType("OBJECT"));
            OracleSQLXMLType xml = new OracleSQLXMLType("SQLXML", Types.SQLXML, new JAVAType("STRING"));
            PreparedStatement insert = con.prepareStatement("INSERT INTO example (b, c, a, x) VALUES (?, ?, ?, ?)");
            for (String arg : args) {
                // Parameters 1 to 4 follow the column order b, c, a, x in the INSERT.
                stream.setInput(insert, 1, new ByteArrayInputStream(arg.getBytes(StandardCharsets.UTF_8)));
                reader.setInput(insert, 2, new StringReader(arg));
                // Splits on runs of whitespace, so "a  b" gives [a, b]; a leading space gives an
                // empty first element, so " a" gives [, a].
                array.setInput(insert, 3, arg.split("\\s+"));
                xml.setInput(insert, 4, "<v>" + arg + "</v>");
                insert.executeUpdate();
            }
            // These read mappings differ from the ones used for writing, so bytes written from a
            // stream come back as a byte array, and text written from a Reader comes back as a
            // Clob.
            OracleBlobType bytes = new OracleBlobType("BLOB", Types.BLOB, new JAVAType("byte array"));
            OracleClobType clob = new OracleClobType("CLOB", Types.CLOB, new JAVAType("CLOB"));
            ResultSet rs = con.createStatement().executeQuery("SELECT b, c, a, x FROM example");
            while (rs.next()) {
                // The CLOB form returns the Clob itself, which the print line reads whole with
                // getSubString from position 1.
                Clob c = (Clob) clob.getOutput(rs, 2);
                // For the argument "a b" this prints a b | a b | [a, b] | <v>a b</v>.
                System.out.println(new String((byte[]) bytes.getOutput(rs, 1), StandardCharsets.UTF_8)
                        + " | " + c.getSubString(1, (int) c.length())
                        + " | " + Arrays.asList((Object[]) array.getOutput(rs, 3))
                        + " | " + xml.getOutput(rs, 4));
            }
        }
    }
}
